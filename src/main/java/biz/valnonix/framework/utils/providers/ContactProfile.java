package biz.valnonix.framework.utils.providers;

/**
 * The profile an IContactProfileContainer hands out. Nothing reads its fields yet.
 */
public class ContactProfile {
}
