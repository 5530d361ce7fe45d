// Log — debug output to standard output.
public final class Log {

    private Log() {
    }

    public static void print(String message) {
        System.out.println(message);
    }
}
