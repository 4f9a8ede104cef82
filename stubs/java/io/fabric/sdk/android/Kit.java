// Stand-in for Fabric's Kit (not served here): plain base type of the kits passed to Fabric.with; not the real library.
package io.fabric.sdk.android;

public abstract class Kit {
}
