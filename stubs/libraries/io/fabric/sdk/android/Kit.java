// Stand-in for Fabric's Kit base class (Fabric is an outside crash-reporting service).
package io.fabric.sdk.android;

public abstract class Kit {
}
