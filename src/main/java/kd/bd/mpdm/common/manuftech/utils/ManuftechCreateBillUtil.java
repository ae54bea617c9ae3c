/*
 * Keeps an operation plan's quantities and times consistent. It rescales an operation row to a new
 * order quantity, evaluates an activity's arithmetic formula into actqty with the nested
 * FormulaParser, and rolls operation plan times up to their sequence rows. The methods change the
 * passed rows directly and return nothing.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序计划生成工具类
 */
public class ManuftechCreateBillUtil {

    /**
     * 工序行数量按生产工单分录数量重算：表头数量取分录数量，工序数量按原 工序数量/表头数量 比例折算，
     * 按工序单位精度取位
     *
     * @param oprRow     工序行
     * @param orderEntry 生产工单分录
     */
    public static void recalculateEntryQty(DynamicObject oprRow, DynamicObject orderEntry) {
        BigDecimal newHeadQty = orderEntry.getBigDecimal("qty");
        BigDecimal headQty = oprRow.getBigDecimal("headqty");
        // If the old header quantity is zero or negative there is no ratio, so the operation
        // quantity simply becomes the new header quantity, unrounded.
        BigDecimal oprQty = newHeadQty;
        if (headQty.signum() > 0) {
            // E.g. operationqty 6 over headqty 3 with a new quantity of 5 gives 6*5/3 = 10.
            oprQty = oprRow.getBigDecimal("operationqty").multiply(newHeadQty).divide(headQty, MathContext.DECIMAL128);
            DynamicObject oprUnit = oprRow.getDynamicObject("oprunit");
            if (oprUnit != null) {
                oprQty = oprQty.setScale(oprUnit.getInt("precision"),
                        UnitPrecisionUtils.getPrecisionDeal(oprUnit.getString("precisionaccount")));
            }
        }
        // Written only after the old headqty has been read for the ratio.
        oprRow.set("headqty", newHeadQty);
        oprRow.set("operationqty", oprQty);
    }

    /**
     * 活动行按标准公式（actstandardformula 的 formula，四则运算）算出活动数量 actqty；
     * 公式中的变量取活动行的字段，活动行没有时取其工序行的字段。无公式时不变。
     *
     * @param actRow 活动行
     */
    public static void runFormula(DynamicObject actRow) {
        DynamicObject formulaObj = actRow.getDynamicObject("actstandardformula");
        String formula = formulaObj == null ? null : formulaObj.getString("formula");
        if (formula == null || formula.trim().isEmpty()) {
            return;
        }
        // The parent operation row supplies fields the activity row lacks; if the parent is not an
        // object, fields come only from the activity row.
        Object parent = actRow.getParent();
        actRow.set("actqty", new FormulaParser(formula, actRow,
                parent instanceof DynamicObject ? (DynamicObject) parent : null).parse());
    }

    /**
     * 工序序列行的计划起止时间取其工序（工序行 oprparent 等于序列行 key 字段值）的最早计划开始与最晚计划完成时间
     *
     * @param manftech 工序计划
     * @param key      工序序列行上与 oprparent 对应的字段
     */
    public static void setPorValue(DynamicObject manftech, String key) {
        // Each sequence row scans every operation row, so the work grows with sequence rows times
        // operation rows.
        for (DynamicObject proRow : manftech.getDynamicObjectCollection("proentryentity")) {
            String seq = proRow.getString(key);
            Date begin = null;
            Date end = null;
            for (DynamicObject oprRow : manftech.getDynamicObjectCollection("oprentryentity")) {
                // A sequence row whose key value is null matches nothing.
                if (seq == null || !seq.equals(oprRow.getString("oprparent"))) {
                    continue;
                }
                Date oprBegin = oprRow.getDate("oprplanbegintime");
                Date oprEnd = oprRow.getDate("oprplanfinishtime");
                // Missing dates on an operation are ignored rather than treated as bounds.
                if (oprBegin != null && (begin == null || oprBegin.before(begin))) {
                    begin = oprBegin;
                }
                if (oprEnd != null && (end == null || oprEnd.after(end))) {
                    end = oprEnd;
                }
            }
            // With no dated operation the sequence row keeps its existing times.
            if (begin != null) {
                proRow.set("processplanbegintime", begin);
            }
            if (end != null) {
                proRow.set("processplanendtime", end);
            }
        }
    }

    /**
     * 四则运算公式解析：数字、字段名、+ - * / 与括号
     */
    private static class FormulaParser {
        private final String text;
        private final DynamicObject row;
        private final DynamicObject parentRow;
        /**
         * Index of the next unread character, shared by all parsing methods and only ever moved
         * forward.
         */
        private int pos;

        FormulaParser(String text, DynamicObject row, DynamicObject parentRow) {
            this.text = text;
            this.row = row;
            this.parentRow = parentRow;
        }

        /**
         * Parses the whole text; anything left after a complete expression, as in 1 2, is an
         * error.
         */
        BigDecimal parse() {
            BigDecimal value = expression();
            skipBlank();
            if (pos < text.length()) {
                throw new IllegalArgumentException("formula error at " + pos + ": " + text);
            }
            return value;
        }

        /**
         * Addition and subtraction, applied left to right over terms, so 8-3-2 gives 3.
         */
        private BigDecimal expression() {
            BigDecimal value = term();
            while (next('+') || next('-')) {
                char op = text.charAt(pos - 1);
                BigDecimal right = term();
                value = op == '+' ? value.add(right) : value.subtract(right);
            }
            return value;
        }

        /**
         * Multiplication and division bind tighter than + and -, e.g. qty*2+1 with qty 3 gives 7;
         * division by zero yields zero instead of an exception.
         */
        private BigDecimal term() {
            BigDecimal value = factor();
            while (next('*') || next('/')) {
                char op = text.charAt(pos - 1);
                BigDecimal right = factor();
                value = op == '*' ? value.multiply(right)
                        : right.signum() == 0 ? BigDecimal.ZERO : value.divide(right, MathContext.DECIMAL128);
            }
            return value;
        }

        private BigDecimal factor() {
            // A leading minus negates the following factor, so -2*3 gives -6.
            if (next('-')) {
                return factor().negate();
            }
            if (next('(')) {
                BigDecimal value = expression();
                if (!next(')')) {
                    throw new IllegalArgumentException("formula error at " + pos + ": " + text);
                }
                return value;
            }
            skipBlank();
            int start = pos;
            // A token runs over letters, digits, dots and underscores, so field names with
            // underscores and decimals such as 2.5 are read whole.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                    || text.charAt(pos) == '_')) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.isEmpty()) {
                throw new IllegalArgumentException("formula error at " + pos + ": " + text);
            }
            // A token starting with a digit is a number; any other token is a field name.
            if (Character.isDigit(token.charAt(0))) {
                return new BigDecimal(token);
            }
            // Lookup prefers the activity row and falls back to the operation row only when the
            // row lacks the property and a parent exists.
            DynamicObject source = row.containsProperty(token) || parentRow == null ? row : parentRow;
            return source.getBigDecimal(token);
        }

        /**
         * Skips blanks first and moves past the character only on a match, so callers can test
         * several operators in turn.
         */
        private boolean next(char c) {
            skipBlank();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipBlank() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
