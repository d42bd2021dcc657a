package permission.livedata;

import android.content.Context;

import app.blockrecord.ControlledAppInfoManager;

/**
 * The packages under control-center control, as the control provider lists them.
 */
public class ControlledInfoLivedata extends BlockRecordingLivedata<String> {
    public ControlledInfoLivedata(Context context) {
        super(context, true, () -> ControlledAppInfoManager.getControlledAppList(context));
    }
}
