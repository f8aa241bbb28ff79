/*
 * Reads a compiled script resource named under /script/ into three arrays at construction: int
 * operands, strings and int instructions. ip is a cursor that starts at 0 and is not moved here.
 * The format checks throw into the shared catch, which logs, prints the stack trace and closes the
 * stream. After a failure, arrays filled before the error stay set and later ones stay null.
 * release drops the arrays but keeps scriptName and ip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class ScriptLoader {
    public int[] operands;
    public String[] strings;
    public int[] instructions;
    public int ip = 0;
    public String scriptName = null;

    public ScriptLoader(String name) {
        this.scriptName = name;
        load(name);
    }

    public void release() {
        this.operands = null;
        this.strings = null;
        this.instructions = null;
    }

    private void load(String name) {
        // getClass on the String gives String.class, and the leading slash makes the path absolute
        // from the classpath root. A missing resource yields a null stream, so the first readInt
        // throws and the catch handles it.
        InputStream input = name.getClass().getResourceAsStream("/script/" + name);
        DataInputStream data = new DataInputStream(input);
        try {
            // Header is int 1, the UTF-16 string "Ast2" and one ignored int. Then come counted
            // tables of int operands, strings and int instructions.
            if (1 != data.readInt()) {
                log("the ver error");
                throw new Exception();
            }
            String author = DataUtil.readUtf16(data);
            if (!author.equals("Ast2")) {
                log("the author error");
                throw new Exception();
            }
            // The ignored header int still has to be consumed so that the operand count is read
            // from the right position.
            data.readInt();
            int n = data.readInt();
            this.operands = new int[n];
            for (int i = 0; i < n; i++) {
                this.operands[i] = data.readInt();
            }
            n = data.readInt();
            this.strings = new String[n];
            for (int i = 0; i < n; i++) {
                this.strings[i] = DataUtil.readUtf16(data);
            }
            n = data.readInt();
            this.instructions = new int[n];
            for (int i = 0; i < n; i++) {
                this.instructions[i] = data.readInt();
            }
            data.close();
            data = null;
        } catch (Exception e) {
            // Every failure logs this same message, whether it came from a version or tag check, a
            // short stream or an allocation.
            log("not enough memory error");
            e.printStackTrace();
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ex) {
                }
            }
            data = null;
        }
    }

    private void log(String msg) {
	    System.out.println(msg);
    }
}
