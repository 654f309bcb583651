// Stand-in for the host platform's OrgUnitServiceHelper (kd.bos.servicehelper.org): written from the project's calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.EntityStore;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Org views answered from bos_org_structure rows: view (ref with id/number), org (ref with
 * id/name/number), parent (ref; absent, null or id 0 at the root), isleaf, level, longnumber, sortcode.
 */
public class OrgUnitServiceHelper {

    /** The org ids of the view, in store order. */
    public static List<Long> getAllOrg(String viewNumber) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : viewRows(viewNumber)) {
            if (row.get("org") != null) {
                ids.add(row.getLong("org"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The root of the view's org tree (with its children), or null when the view has no rows. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        List<DynamicObject> rows = viewRows(param.getOrgViewNumber());
        for (DynamicObject row : rows) {
            if (row.getLong("parent") == 0L) {
                return node(row, rows, new LinkedHashSet<>());
            }
        }
        return null;
    }

    private static TreeNode node(DynamicObject row, List<DynamicObject> rows, Set<Long> seen) {
        long id = row.getLong("org");
        seen.add(id);
        TreeNode node = new TreeNode(String.valueOf(row.getLong("parent")), String.valueOf(id), row.getString("org.name"));
        for (DynamicObject child : rows) {
            if (child.getLong("parent") == id && !seen.contains(child.getLong("org"))) {
                node.addChild(node(child, rows, seen));
            }
        }
        return node;
    }

    private static List<DynamicObject> viewRows(String viewNumber) {
        return EntityStore.find("bos_org_structure", new QFilter[] {new QFilter("view.number", QCP.equals, viewNumber)});
    }
}
