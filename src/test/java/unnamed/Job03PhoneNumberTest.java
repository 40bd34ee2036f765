package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Job03PhoneNumberTest {
	@Test
	public void theNumberComesBackBySmsAndIsChecked() throws Exception {
		Phone.login();
		assertEquals(Phone.NUMBER, Settings.getInstance().getSetting("user", ""));
	}
}
