// Stands in for the IDE's PSI messages, which the API jar's search scopes read: every key is its own text.
package messages;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class PsiBundle extends ResourceBundle {
    protected Object handleGetObject(String key) {
        return key;
    }

    /**
     * Lists no keys, though every key gets an answer.
     */
    public Enumeration<String> getKeys() {
        return Collections.emptyEnumeration();
    }
}
