package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.zabv;
import com.google.android.gms.common.internal.zzah;
import com.google.android.gms.internal.base.zaa;

/**
 * Pending result whose $r8$classId picks the variant: 0 sends call code 102 to the service, and
 * any other value sends 103.
 */
public final class zbi extends BasePendingResult {
    public final int $r8$classId;

    public zbi(zabv apiClient, int i) {
        // The client is checked inside the super call because no statement may run before it in a
        // constructor.
        super(checkClient(apiClient));
        this.$r8$classId = i;
        zzah.checkNotNull(Auth.GOOGLE_SIGN_IN_API, "Api must not be null");
    }

    // Validates the client before it is handed to the superclass constructor.
    private static zabv checkClient(zabv apiClient) {
        zzah.checkNotNull(apiClient, "GoogleApiClient must not be null");
        return apiClient;
    }

    @Override // com.google.android.gms.common.api.internal.BasePendingResult
    public final Result createFailedResult(Status status) {
        // Both variants use the failure Status itself as the result.
        switch (this.$r8$classId) {
            case 0:
                return status;
            default:
                return status;
        }
    }

    public final void doExecute(Api.Client client) throws RemoteException {
        switch (this.$r8$classId) {
            case 0: {
                zbe signInClient = (zbe) client;
                zaa service = (zbs) signInClient.getService();
                zbh callback = new zbh(this, 0);
                Parcel parcel = Parcel.obtain();
                // The interface token must come first so the receiving binder can match the
                // descriptor before it reads anything else.
                parcel.writeInterfaceToken(service.zab);
                // Reading this field triggers the class's static initialization.
                int i = com.google.android.gms.internal.auth_api.zbc.$r8$clinit;
                parcel.writeStrongBinder(callback);
                Parcelable signInOptions = signInClient.zba;
                // A 0/1 flag tells the reader whether options follow, so a null writes only the 0.
                if (signInOptions == null) {
                    parcel.writeInt(0);
                } else {
                    parcel.writeInt(1);
                    signInOptions.writeToParcel(parcel, 0);
                }
                service.zbb(parcel, 102);
                return;
            }
            default: {
                zbe signInClient2 = (zbe) client;
                zaa service = (zbs) signInClient2.getService();
                zbh callback = new zbh(this, 1);
                Parcel parcel = Parcel.obtain();
                parcel.writeInterfaceToken(service.zab);
                // Reading this field triggers the class's static initialization.
                int i = com.google.android.gms.internal.auth_api.zbc.$r8$clinit;
                parcel.writeStrongBinder(callback);
                Parcelable signInOptions = signInClient2.zba;
                if (signInOptions == null) {
                    parcel.writeInt(0);
                } else {
                    parcel.writeInt(1);
                    signInOptions.writeToParcel(parcel, 0);
                }
                service.zbb(parcel, 103);
                return;
            }
        }
    }

    public final void setFailedResult(Status status) {
        // Only a status whose zzb is positive is accepted. Zero or negative throws before any
        // result is set.
        zzah.checkArgument("Failed result must not be success", !(status.zzb <= 0));
        setResult(createFailedResult(status));
    }
}
