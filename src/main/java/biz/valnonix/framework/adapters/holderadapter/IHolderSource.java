/*
 * Exposes an int holder ID through getHolderID.
 */
package biz.valnonix.framework.adapters.holderadapter;

public interface IHolderSource {
    int getHolderID();
}
