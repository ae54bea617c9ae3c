// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the text of an expression.
package kd.bos.entity.formula;

public class BOSExpression {
    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }
}
