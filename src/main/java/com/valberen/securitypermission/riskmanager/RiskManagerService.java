/*
 * Serves the risk-manager binder interface to bound clients by forwarding each request as a
 * command packet to a risk-detect HAL service. getRiskList is the exception and is answered from
 * the controlled-app records. Each String method builds comma-separated "name:value" text, encodes
 * it as UTF-8 and sends it with its own command code through commandInvoke. commandInvoke gets the
 * HAL proxy lazily through bindRiskDetect, prefixes the command with buildCommandPacket and calls
 * dtx_invoke_command by reflection. The proxy is cached and cleared when the HAL dies, a remote
 * call fails or the service is destroyed, so the next request binds again.
 */
package com.valberen.securitypermission.riskmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import app.log.Logger2;
import app.blockrecord.ControlledAppInfoManager;

import vendor.oplus.hardware.riskdetect.IRiskDetect;

public class RiskManagerService extends Service {
    private static final String TAG = "RiskManagerService";
    /**
     * Set in onCreate; getRiskList uses it as the Context for reading the controlled app list.
     */
    private Context appInstance;
    // 获取AIDL IRiskDetect
    private Object riskDetectProxy;
    /**
     * Static, so it is shared by all instances. commandInvoke loads this class name to look up
     * dtx_invoke_command, so the value matters only after a bind has succeeded.
     */
    private static String halInterfaceName;

    private IBinder binder = new IRiskManagerService.Stub() {
        @Override
        public byte[] commandInvoke(int cmd, byte[] data) {
            Logger2.debug(TAG, "commandInvoke called, cmd = " + Integer.toHexString(cmd));

            try {
                // Called on every request, but it does nothing while a proxy is cached. The HAL
                // lookup therefore happens only at first use or after a reset.
                bindRiskDetect();

                if (riskDetectProxy != null) {
                    try {
                        Class riskDetectClazz = Class.forName(halInterfaceName);
                        Method executeCommand = riskDetectClazz.getMethod("dtx_invoke_command", byte[].class);
                        byte[] outBuffer = buildCommandPacket(cmd, data);
                        Object value = executeCommand.invoke(riskDetectProxy, outBuffer);

                        // A reply that is not a byte[] throws ClassCastException here, which the
                        // catch below turns into a null result.
                        return (value != null) ? (byte[]) value : null;
                    } catch (Exception e) {
                        Logger2.error(TAG, "commandInvoke exception caught " + e.getMessage());
                    }
                } else {
                    Logger2.error(TAG, "[commandInvoke] not found");
                }
            } catch (RemoteException e) {
                Logger2.error(TAG, "[commandInvoke] transact fail: " + e);
                // Dropping the proxy makes bindRiskDetect look the HAL up again on the next
                // request.
                riskDetectProxy = null;
            }
            // Every failure path returns null, and the String wrappers turn that into an empty
            // string.
            return null;
        }

        @Override
        public String getRiskStatus() {
            // There is no payload, so the packet sent is just the four command bytes.
            byte[] value = commandInvoke(458752, null);
            // Arrays.toString writes the reply bytes as signed decimals; for example, bytes 1 and
            // -2 give "[1, -2]".
            return value != null ? Arrays.toString(value) : "";
        }

        @Override
        public String queryRange(int checkMode, int range) {
            StringBuffer data = new StringBuffer();
            data.append("checkMode:" + checkMode + ",");
            data.append("range:" + range);
            // For checkMode 1 and range 30, the payload is the UTF-8 text "checkMode:1,range:30".
            byte[] value = commandInvoke(458754, data.toString().getBytes(StandardCharsets.UTF_8));
            return value != null ? Arrays.toString(value) : "";
        }

        @Override
        public String queryEnv(String env) {
            StringBuffer data = new StringBuffer();
            data.append("ENV:" + env);
            byte[] value = commandInvoke(458755, data.toString().getBytes(StandardCharsets.UTF_8));
            return value != null ? Arrays.toString(value) : "";
        }

        @Override
        public String uploadRiskFile(String riskFileHash, String riskFileVersion, int blkCount, int blkIndex, String blkContent) {
            StringBuffer data = new StringBuffer();
            data.append("riskFileHash:" + riskFileHash + ",");
            data.append("riskFileVersion:" + riskFileVersion + ",");
            data.append("blkCount:" + blkCount + ",");
            data.append("blkIndex:" + blkIndex + ",");
            data.append("blkContent:" + blkContent);
            byte[] value = commandInvoke(458753, data.toString().getBytes(StandardCharsets.UTF_8));
            return value != null ? Arrays.toString(value) : "";
        }

        @Override
        public String reportEvent(int bizId, String key, String data) {
            StringBuffer input_data = new StringBuffer();
            // For example, bizId 7, key "k" and data "d" give the payload "bizID:7,key:k,data:d".
            input_data.append("bizID:" + bizId + ",");
            input_data.append("key:" + key + ",");
            input_data.append("data:" + data);
            byte[] value = commandInvoke(458756, input_data.toString().getBytes(StandardCharsets.UTF_8));
            return value != null ? Arrays.toString(value) : "";
        }

        @Override
        public List<String> getRiskList() {
            // Answered locally, without contacting the HAL.
            return ControlledAppInfoManager.getControlledAppList(appInstance);
        }
    };

    public RiskManagerService() {
        Logger2.verbose(TAG, "RiskManagerService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        riskDetectProxy = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void bindRiskDetect() throws RemoteException {
        // A lookup happens only while no proxy is cached. If ServiceManager returns no binder, the
        // proxy stays null and the next request tries again.
        if (this.riskDetectProxy == null) {
            try {
                Method asInterface = IRiskDetect.Stub.class.getMethod("asInterface", new Class[]{IBinder.class});
                IBinder sRiskDetectBinder = ServiceManager.getService("vendor.oplus.hardware.riskdetect.IRiskDetect/default");
                if (sRiskDetectBinder != null) {
                    // asInterface is static, so the class passed as receiver is ignored. The
                    // returned proxy is cached for later requests.
                    this.riskDetectProxy = asInterface.invoke(IRiskDetect.Stub.class, new Object[]{sRiskDetectBinder});
                    halInterfaceName = "vendor.oplus.hardware.riskdetect.IRiskDetect";
                    // The death recipient clears the cached proxy, so requests made after the HAL
                    // restarts bind to the new instance.
                    sRiskDetectBinder.linkToDeath(new HalDeathRecipient(), 0);
                } else {
                    Logger2.info(TAG, "sRiskDetectBinder is null");
                }
            } catch (Exception e) {
                Logger2.error(TAG, "getting aidl service failed:" + e.getMessage());
                halInterfaceName = "";
            }
        }
    }

    private byte[] buildCommandPacket(int command, byte[] data) {
        // A null data gives a four-byte packet that holds only the command.
        int commandLength = data != null ? data.length : 0;
        // command,first 4 byte one dword
        byte[] outBuffer = new byte[4 + commandLength];
        // The command is stored low byte first. For 0x01020304 the packet begins 04 03 02 01, and
        // the data bytes follow unchanged from index 4.
        outBuffer[3] = (byte) ((command >> 24) & 0xff);
        outBuffer[2] = (byte) ((command >> 16) & 0xff);
        outBuffer[1] = (byte) ((command >> 8) & 0xff);
        outBuffer[0] = (byte) (command & 0xff);

        if (data != null) {
            int index = 4;
            for (byte datum : data) {
                outBuffer[index++] = datum;
            }
        }
        return outBuffer;
    }

    private class HalDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Logger2.info(TAG, "transmessage hal died, reset hal proxy!");
            // Clearing the proxy makes the next commandInvoke rebind.
            riskDetectProxy = null;
        }
    }
}
