import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Test helper: each test boots its phones with one home, so a second boot is a restart. */
public abstract class PhoneTestCase {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    protected Phone phone;

    protected Phone boot() throws Exception {
        phone = new Phone(home.getRoot());
        return phone;
    }

    @After
    public void close() {
        // Only the last booted phone is closed here; a test booting twice closes the first itself.
        if (phone != null) {
            phone.close();
        }
    }
}
