/*
 * Gives a Person-typed view of a PresentitySet. The add methods build a Person or PersonGroup for
 * each key, bound to the set's own session, and pass the whole array to the superclass in one
 * call. The getters cast what the superclass returns. Removal and key lookup forward unchanged.
 * Listeners are registered as PersonGroupListener, so each one receives both per-person and
 * group-snapshot callbacks.
 */
package com.ibm.collaboration.realtime.presence.person;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.presence.PresentitySet;

import java.util.logging.Logger;

/**
 *
 * A helper class to support collections of Persons and their groups. 
 */
public class PersonSet extends PresentitySet
{
   /**
    * Shared by all instances; used only for entry tracing in the two add methods.
    */
   private static final Logger _logger = Logger.getLogger(PersonSet.class.getName());

   public PersonSet(String id, RtcSession session)
   {
      super(id, session);
   }

   public void addPersons(PresentityKey[] ids)
   {
      _logger.entering(PersonSet.class.getName(), "addPersons");
      // One slot per key in the same order, so ids of length 3 yields three new Person objects; an
      // empty array yields an empty array.
      Person[] pArray = new Person[ids.length];
      for (int i = 0; i < ids.length; i++)
         pArray[i] = new Person(ids[i], _session);
      addPresentities(pArray);
   }

   public void addGroups(PresentityKey[] ids)
   {
      _logger.entering(PersonSet.class.getName(), "addGroups");
      PersonGroup[] pgArray = new PersonGroup[ids.length];
      for (int i = 0; i < ids.length; i++)
         pgArray[i] = new PersonGroup(ids[i], _session);
      // The argument is a PersonGroup[], so this calls the inherited addGroups overload rather
      // than recursing into this PresentityKey[] version.
      addGroups(pgArray);
   }

   public void removePersons(PresentityKey[] ids)
   {
      removePresentities(ids);
   }

   public void removeGroups(PresentityKey[] ids)
   {
      super.removeGroups(ids);
   }

   public Person getPerson(PresentityKey id)
   {
      // Throws ClassCastException if the entry stored under this key is not a Person; a null
      // result passes through the cast.
      return (Person)getPresentity(id);
   }

   public PersonGroup getGroup(PresentityKey id)
   {
      // Throws ClassCastException if the stored group is not a PersonGroup.
      return (PersonGroup)getPresentityGroup(id);
   }

   public PresentityKey[] getPersonKeys()
   {
      return getPresentityKeys();
   }

   public PresentityKey[] getGroupKeys()
   {
      return super.getGroupKeys();
   }

   public void addPersonSetListener(PersonGroupListener l)
   {
      addSetListener(l);
   }

   public void removePersonSetListener(PersonGroupListener l)
   {
      removeSetListener(l);
   }
}
