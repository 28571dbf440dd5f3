// Stand-in for the activity result that Capacitor hands to an @ActivityCallback method.
package activityresult;

import android.content.Intent;

public final class ActivityResultData {

    public final int resultCode;
    public final Intent data;

    public ActivityResultData(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
