/*
 * Stand-in for the phone's SIM: Robolectric's SmsManager has no subscription, so divideMessage
 * throws "Sms is not supported". This shadow answers the default subscription id and keeps
 * Robolectric's record of the messages sent.
 */
package phone;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class Sim extends ShadowSmsManager {

	@Implementation
	protected int getSubscriptionId() {
		return SubscriptionManager.getDefaultSmsSubscriptionId();
	}
}
