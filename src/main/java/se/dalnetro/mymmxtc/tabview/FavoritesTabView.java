/*
 * Supplies the favorite contacts as the list shown by the contacts tab base class.
 */
package se.dalnetro.mymmxtc.tabview;

import java.util.List;

import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;

public class FavoritesTabView extends BaseContactsTabView
{
	@Override
	public List<ContactItem> createList()
	{
		return Contacts.getFavorites();
	}
}
