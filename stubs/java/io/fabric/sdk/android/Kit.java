// Stand-in for Fabric's Kit, which no registry serves: the common base of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
