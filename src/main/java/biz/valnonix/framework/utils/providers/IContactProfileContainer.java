/*
 * Declares one accessor for types that can hand out a ContactProfile.
 */
package biz.valnonix.framework.utils.providers;

public interface IContactProfileContainer {
	public ContactProfile getContactProfile();
}
