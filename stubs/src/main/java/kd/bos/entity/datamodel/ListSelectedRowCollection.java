// Stand-in for the host platform's ListSelectedRowCollection (kd.bos.entity.datamodel): written from the project's calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
