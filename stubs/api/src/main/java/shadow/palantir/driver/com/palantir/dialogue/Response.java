// Stand-in for the dialogue HTTP library.
package shadow.palantir.driver.com.palantir.dialogue;

import java.io.InputStream;

public record Response(InputStream body, int code) {}
