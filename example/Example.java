/**
 * Private sample methods: demonstrate prints "expression = 3+5" through combine and
 * printExpression, sign gives 1 for positive x and 0 otherwise, and greet prints "expression = x".
 */
public class Example {
    private int[] sizes = new int[] {1, 2};

    private void demonstrate() {
        combine("3", "5");
    }

    private void combine(String one, String two) {
        printExpression(one + "+" + two);
    }

    private void printExpression(String s) {
        System.out.println("expression = " + s);
    }

    private int sign(int x) {
        int r = 0;
        if (x > 0) r = 1;
        return r;
    }

    private void greet() {
        String name = "x";
        printExpression(name);
    }
}
