/*
 * Provides static operations on Core's shared contact list. Adding and deleting change the list in
 * place and then push the change to the server through async tasks. `updateIdOnContact` swaps a
 * temporary id for the id the server assigns. The lookups return list indexes, or -1 when nothing
 * matches.
 */
package se.dalnetro.mymmxtc.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import se.dalnetro.mymmxtc.asynctask.MmxAddEditContactAsyncTask;
import se.dalnetro.mymmxtc.asynctask.MmxDeleteContactAsyncTask;

public class Contacts {

    /**
     * An id above -1 means an existing contact: the first item with that id is replaced and
     * synced, and if no item matches, nothing happens. Any other id is treated as a new contact
     * and appended.
     */
    public static void add(ContactItem contact) {
        contact.setSipAddress(Core.trimAddressPrefix(contact.getSipAddress()));
        if (contact.getId() > -1) {
            ListIterator<ContactItem> itr = Core.getInstance().getContactsList().listIterator();
            while(itr.hasNext()){
                ContactItem item = itr.next();
                if(item.getId() == contact.getId()){
                    itr.set(contact);
                    new MmxAddEditContactAsyncTask(contact).execute();
                    return;
                }
            }
        } else {
            // Temporary id until the server assigns one
            contact.setId(-8);
            Core.getInstance().getContactsList().add(contact);
            new MmxAddEditContactAsyncTask(contact).execute();
        }
    }

    /**
     * Only contacts with an id above -1 can be removed. A contact still on its temporary id stays
     * in the list.
     */
    public static void delete(ContactItem contact) {
        if (contact.getId() > -1) {
            ListIterator<ContactItem> itr = Core.getInstance().getContactsList().listIterator();
            while(itr.hasNext()){
                ContactItem item = itr.next();
                if(item.getId() == contact.getId()){
                    itr.remove();
                    new MmxDeleteContactAsyncTask(contact.getId()).execute();
                    return;
                }
            }
        }
    }


    /**
     * Ignores a newId of zero or less, and changes only the first item with oldId. Several new
     * contacts can share the temporary id -8, so the earliest one gets the new id.
     */
    public static void updateIdOnContact(int oldId, int newId) {
        if (newId > 0) {
            ListIterator<ContactItem> itr = Core.getInstance().getContactsList().listIterator();
            while(itr.hasNext()){
                ContactItem item = itr.next();
                if(item.getId() == oldId){
                    item.setId(newId);
                    return;
                }
            }
        }
    }

    /**
     * Returns null when the index is past the end of the list.
     */
    public static ContactItem getContact(int index) {
        List<ContactItem> list = Core.getInstance().getContactsList();
        if (index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    /**
     * Returns favorites first, then non-favorite contacts with at least one call. Each group is
     * sorted by call count, highest first, so favorites called 2 and 5 times come out in the order
     * 5, 2. `Collections.sort` is stable, so ties keep their list order.
     */
    public static List<ContactItem> getFavorites() {
        List<ContactItem> favorites = new ArrayList<ContactItem>();
        for (ContactItem item : Core.getInstance().getContactsList()) {
            if (item.isFavorite())
                favorites.add(item);
        }
        List<ContactItem> recent = new ArrayList<ContactItem>();
        for (ContactItem item : Core.getInstance().getContactsList()) {
            if (item.getCallCounter() > 0 && !item.isFavorite())
                recent.add(item);
        }

        // Most called first
        Comparator c = new Comparator<ContactItem>() {
            public int compare(ContactItem a, ContactItem b) {
                if (a.getCallCounter() > b.getCallCounter())
                    return -1;
                else if (a.getCallCounter() < b.getCallCounter())
                    return 1;
                else
                    return 0;
            }
        };
        Collections.sort(favorites, c);
        Collections.sort(recent, c);

        favorites.addAll(recent);

        return favorites;
    }

    /**
     * Both sides are lowercased, stripped of their prefix, and given the current domain when they
     * lack an '@'. So "Bob" matches a stored "bob@" plus that domain. The index of the first match
     * is returned.
     */
    public static int containsAddress(String addr) {
        addr = Core.trimAddressPrefix(addr.toLowerCase());
        if (!addr.contains("@"))
            addr += "@" + Core.getInstance().getDomain();

        int index = 0;
        for (ContactItem item : Core.getInstance().getContactsList()) {
            String itemAddr = Core.trimAddressPrefix(item.getSipAddress().toLowerCase());
            if (!itemAddr.contains("@"))
                itemAddr += "@" + Core.getInstance().getDomain();

            if (itemAddr.equals(addr)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Null or empty quick-dial values never match, and the comparison ignores case.
     */
    public static int getContactWithQuickDialNumber(String myQuickNumber) {
        myQuickNumber = myQuickNumber.toLowerCase();

        int index = 0;
        for (ContactItem item : Core.getInstance().getContactsList()) {
            String itemNumber = item.getQuickDial();
            if (itemNumber != null && !itemNumber.isEmpty() && itemNumber.equalsIgnoreCase(myQuickNumber)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Favorites are capped at five, so this returns true only while fewer than five are marked.
     */
    public static boolean canAddFavorite() {
        int i=0;
        for (ContactItem item : Core.getInstance().getContactsList()) {
            if (item.isFavorite())
                i++;
        }
        return i < 5;
    }
}
