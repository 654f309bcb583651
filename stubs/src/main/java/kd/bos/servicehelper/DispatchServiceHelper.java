// Stand-in for the host platform's DispatchServiceHelper (kd.bos.servicehelper): written from the project's calls.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.host.JsonValues;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

/**
 * Calls another application's service. The one the project calls is answered here from the entity
 * store: intCalcService.batchCallLoanInt(billIds, startDate, endDate, flag) -> Map<Long, IntBillInfo>,
 * the simple interest of each loan bill (cfm_loanbill, else cfm_loanbill_bond, by id) over the period:
 * the sum of balance * loanrate/100 * days/360, days from max(startDate, startintdate or bizdate) to
 * min(endDate, expiredate), the balance being drawamount less the audited, confirmed repayments (cfm_repaymentbill
 * loans.e_loanbill / e_repayamount, on its bizdate) made before each day, rounded to 2 decimals.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("intCalcService".equals(serviceName) && "batchCallLoanInt".equals(methodName)) {
            return batchCallLoanInt((Collection<?>) params[0], (Date) params[1], (Date) params[2]);
        }
        throw new IllegalArgumentException("no stand-in for service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }

    private static Map<Long, IntBillInfo> batchCallLoanInt(Collection<?> billIds, Date start, Date end) {
        Map<Long, IntBillInfo> out = new LinkedHashMap<>();
        if (billIds == null) {
            return out;
        }
        for (Object idObj : billIds) {
            Long id = idObj == null ? null : ((Number) idObj).longValue();
            if (id == null || out.containsKey(id)) {
                continue;
            }
            DynamicObject bill = find("cfm_loanbill", id);
            if (bill == null) {
                bill = find("cfm_loanbill_bond", id);
            }
            if (bill == null) {
                continue;
            }
            Date from = bill.get("startintdate") != null ? bill.getDate("startintdate") : bill.getDate("bizdate");
            from = from == null || (start != null && from.before(start)) ? start : from;
            Date to = bill.getDate("expiredate");
            to = to == null || (end != null && to.after(end)) ? end : to;
            BigDecimal balanceDays = BigDecimal.ZERO;
            if (from != null && to != null && from.before(to)) {
                TreeMap<java.time.LocalDate, BigDecimal> repaid = repayments(id);
                BigDecimal balance = bill.getBigDecimal("drawamount").subtract(sum(repaid.headMap(day(from), true).values()));
                java.time.LocalDate at = day(from);
                for (Map.Entry<java.time.LocalDate, BigDecimal> r : repaid.subMap(day(from), false, day(to), false).entrySet()) {
                    balanceDays = balanceDays.add(balance.multiply(BigDecimal.valueOf(ChronoUnit.DAYS.between(at, r.getKey()))));
                    balance = balance.subtract(r.getValue());
                    at = r.getKey();
                }
                balanceDays = balanceDays.add(balance.multiply(BigDecimal.valueOf(ChronoUnit.DAYS.between(at, day(to)))));
            }
            BigDecimal amount = balanceDays.multiply(bill.getBigDecimal("loanrate"))
                    .divide(BigDecimal.valueOf(36000), 2, RoundingMode.HALF_UP);
            out.put(id, new IntBillInfo(id, amount));
        }
        return out;
    }

    /** The amounts repaid on the loan bill by audited, confirmed repayments, by repayment day. */
    private static TreeMap<java.time.LocalDate, BigDecimal> repayments(Long loanId) {
        TreeMap<java.time.LocalDate, BigDecimal> repaid = new TreeMap<>();
        for (DynamicObject bill : EntityStore.find("cfm_repaymentbill", new QFilter[] {new QFilter("billstatus", QCP.equals, "C")
                .and(new QFilter("confirmstatus", QCP.equals, "yetconfirm"))})) {
            DynamicObjectCollection loans = bill.getDynamicObjectCollection("loans");
            for (DynamicObject loan : loans == null || bill.getDate("bizdate") == null ? new DynamicObjectCollection() : loans) {
                if (loanId.equals(JsonValues.toLong(EntityStore.value(loan, "e_loanbill", Map.of())))) {
                    repaid.merge(day(bill.getDate("bizdate")), loan.getBigDecimal("e_repayamount"), BigDecimal::add);
                }
            }
        }
        return repaid;
    }

    private static BigDecimal sum(Collection<BigDecimal> amounts) {
        return amounts.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static DynamicObject find(String entity, Long id) {
        List<DynamicObject> rows = EntityStore.find(entity, new QFilter[] {new QFilter("id", QCP.equals, id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static java.time.LocalDate day(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
