// Stand-in for the host platform's OperationStatus (kd.bos.bill): written from the project's calls.
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
