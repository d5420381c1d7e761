/*
 * Entry point that passes command-line arguments straight to the JavaFX application.
 */
package lt.b1.cash.register.syncer;

public class Main {

    public static void main(String[] args) {
        App.main(args);
    }
}
