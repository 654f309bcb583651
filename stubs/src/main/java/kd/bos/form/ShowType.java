// Stand-in for the host platform's ShowType (kd.bos.form): written from the project's calls.
package kd.bos.form;

public enum ShowType { MainNewTabPage, Modal }
