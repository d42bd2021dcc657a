/*
 * Defines the binder contract for a risk-manager service and its server-side Stub. The Stub reads
 * each incoming transaction code, unpacks the arguments in a fixed order, calls the matching
 * interface method and writes the result back. Codes 1 to 7 map, in order, to commandInvoke,
 * getRiskStatus, uploadRiskFile, queryRange, queryEnv, reportEvent and getRiskList. A client proxy
 * must therefore use the same codes and write its arguments in exactly the order the switch reads
 * them.
 */
package com.valberen.securitypermission.riskmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IRiskManagerService extends IInterface {
    byte[] commandInvoke(int cmd, byte[] data);

    String getRiskStatus();

    String queryRange(int checkMode, int range);

    String queryEnv(String keyInfo);

    String uploadRiskFile(String riskFileHash, String riskFileVersion, int blkCount, int blkIndex, String blkContent);

    String reportEvent(int bizId, String key, String data);

    List<String> getRiskList();

    abstract class Stub extends Binder implements IRiskManagerService {
        public Stub() {
            // Registers this object under the descriptor string. queryLocalInterface then returns
            // it for in-process callers, and enforceInterface checks incoming parcels against the
            // same string.
            this.attachInterface(this, "com.valberen.securitypermission.riskmanager.IRiskManagerService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes from FIRST_CALL_TRANSACTION up to LAST_CALL_TRANSACTION (0x00ffffff) must
            // carry the interface token. System codes such as INTERFACE_TRANSACTION are answered
            // without it.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.valberen.securitypermission.riskmanager.IRiskManagerService");
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers descriptor queries so a client can confirm which interface this
                    // binder implements.
                    reply.writeString("com.valberen.securitypermission.riskmanager.IRiskManagerService");
                    return true;
                case 1:
                    int cmd = data.readInt();
                    // createByteArray returns null when the client wrote a null array, so
                    // commandInvoke has to accept a null payload.
                    byte[] byteArray = data.createByteArray();
                    byte[] result = this.commandInvoke(cmd, byteArray);
                    // The client proxy reads the exception status before the value, so
                    // writeNoException must come before the result.
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                case 2:
                    String result1 = this.getRiskStatus();
                    reply.writeNoException();
                    reply.writeString(result1);
                    return true;
                case 3:
                    String riskFileHash = data.readString();
                    String riskFileVersion = data.readString();
                    int blkCount = data.readInt();
                    int blkIndex = data.readInt();
                    String blkContent = data.readString();
                    String result11 = this.uploadRiskFile(riskFileHash, riskFileVersion, blkCount, blkIndex, blkContent);
                    reply.writeNoException();
                    reply.writeString(result11);
                    return true;
                case 4:
                    int checkMode = data.readInt();
                    int range = data.readInt();
                    String result2 = this.queryRange(checkMode, range);
                    reply.writeNoException();
                    reply.writeString(result2);
                    return true;
                case 5:
                    String ENV = data.readString();
                    String result3 = this.queryEnv(ENV);
                    reply.writeNoException();
                    reply.writeString(result3);
                    return true;
                case 6:
                    int bizId = data.readInt();
                    String key = data.readString();
                    String eventData = data.readString();
                    String result4 = this.reportEvent(bizId, key, eventData);
                    reply.writeNoException();
                    reply.writeString(result4);
                    return true;
                case 7:
                    List<String> result5 = this.getRiskList();
                    reply.writeNoException();
                    reply.writeStringList(result5);
                    return true;
                default:
                    // Any code not listed here goes to Binder's default handling, which returns
                    // false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

}
