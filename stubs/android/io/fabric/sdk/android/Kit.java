// Stand-in for Fabric's Kit (io.fabric.sdk.android, served by no registry here).
package io.fabric.sdk.android;

public abstract class Kit {
}
