// Stand-in for the treasury base library's TmcOrgDataHelper (kd.tmc.fbp.common.helper): written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Orgs, org views and permissions. Views and hierarchy come from bos_org_structure (one row per org
 * of a view, with its parent), orgs from bos_org. Permission is a plain stand-in: a user holds every
 * permission on every org of bos_org.
 */
public class TmcOrgDataHelper {
    /** The org view used when none is given. */
    public static final long DEFAULT_VIEW_ID = 8L;

    private TmcOrgDataHelper() {
    }

    /** The orgs the user may query the form with (every org of bos_org); never null. */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityNum, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** The authorized orgs that belong to the view (a view holds each org with its subordinates). */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(Long viewId, Long userId, String appId, String formId,
                                                                  String permItem, boolean includeSelf, boolean allLevels) {
        List<Long> authorized = getAuthorizedBankOrgId(userId, appId, formId, permItem);
        List<Long> ids = new ArrayList<>();
        for (Long org : viewTree(viewId).keySet()) {
            if (authorized.contains(org)) {
                ids.add(org);
            }
        }
        return ids;
    }

    /** The orgs (when includeSelf) and their subordinates in the view: all levels, or direct children only. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean allLevels) {
        Map<Long, Long> tree = viewTree(viewId);
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (Map.Entry<Long, Long> e : tree.entrySet()) {
                if (parents.contains(e.getValue()) && result.add(e.getKey())) {
                    children.add(e.getKey());
                }
            }
            parents = allLevels ? children : new ArrayList<>();
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllSubordinateOrgsForCache(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf, true);
    }

    public static Long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** The id of the view's root org (the one without a parent), or "" when the view has none. */
    public static String getOrgRootId(long viewId) {
        for (Map.Entry<Long, Long> e : viewTree(viewId).entrySet()) {
            if (e.getValue() == 0L) {
                return String.valueOf(e.getKey());
            }
        }
        return "";
    }

    /**
     * The org structure of the view, in sortcode order: orgid, org and rowid (the org id), pid (the
     * parent id, 0 at the root), orgname, isgroupnode ('1' when the org has children), level (1 at
     * the root), longnumber and sortcode.
     */
    public static DataSet getOrgDateSet(Long viewId) {
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", null)) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        Map<Long, Long> tree = viewTree(viewId);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject node : viewRows(viewId)) {
            long org = node.getLong("org");
            long pid = tree.get(org);
            String name = node.getString("orgname") != null ? node.getString("orgname") : names.get(org);
            String group = tree.containsValue(org) ? "1" : "0";
            rows.add(new Object[]{org, org, org, pid, name, group, depth(tree, org),
                    node.getString("longnumber"), node.getString("sortcode")});
        }
        return Algo.create("getOrgDateSet").createDataSet(rows, new RowMeta(
                new String[]{"orgid", "org", "rowid", "pid", "orgname", "isgroupnode", "level", "longnumber", "sortcode"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType,
                        DataType.StringType, DataType.IntegerType, DataType.StringType, DataType.StringType}));
    }

    /** True when the user may use the form's permission item on the org (any org of bos_org). */
    public static boolean checkFunctionPermission(String appId, long userId, long orgId, String entityNum, String permItem) {
        return getAuthorizedBankOrgId(userId, appId, entityNum, permItem).contains(orgId);
    }

    /** Org id to parent id (0 at the root) for every org of the view, in sortcode order. */
    static Map<Long, Long> viewTree(Long viewId) {
        Map<Long, Long> tree = new LinkedHashMap<>();
        for (DynamicObject node : viewRows(viewId)) {
            tree.put(node.getLong("org"), node.getLong("parent"));
        }
        return tree;
    }

    /** Depth of the org in the view: 1 at the root. */
    static int depth(Map<Long, Long> tree, Long org) {
        int level = 1;
        Long parent = tree.get(org);
        while (parent != null && parent != 0L && tree.containsKey(parent) && level <= tree.size()) {
            level++;
            parent = tree.get(parent);
        }
        return level;
    }

    private static List<DynamicObject> viewRows(Long viewId) {
        long view = viewId == null || viewId == 0L ? DEFAULT_VIEW_ID : viewId;
        return QueryServiceHelper.query("TmcOrgDataHelper", "bos_org_structure",
                "org,org.name orgname,parent,longnumber,sortcode", new QFilter[]{new QFilter("view", "=", view)}, "sortcode");
    }
}
