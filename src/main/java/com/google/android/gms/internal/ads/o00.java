/*
 * Binder interface whose one method takes a zzbu client and a k1.a_2 value.
 */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

import com.google.android.gms.ads.internal.client.zzbu;

public interface o00 extends IInterface {
  void d0(zzbu client, k1.a_2 iObjectWrapper);
}
