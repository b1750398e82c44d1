/*
 * Models the server as a presentity with one fixed key, whose data comes from a server attribute
 * document. Document callbacks arrive on an inner listener, which forwards them to this object's
 * methods. attributeChanged then notifies every registered ServerListener. produceFakeEvent
 * replays every current attribute through the same path, and unsubscribe also detaches from the
 * document.
 */
package com.ibm.collaboration.realtime.presence.server;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.meeting.ServerDocument;
import com.ibm.collaboration.realtime.internal.meeting.ServerDocumentListener;
import com.ibm.collaboration.realtime.internal.presence.DocumentFactory;
import com.ibm.collaboration.realtime.presence.DocumentSubscribeListener;
import com.ibm.collaboration.realtime.presence.Presentity;
import com.ibm.collaboration.realtime.presence.PresentityDocument;
import com.ibm.collaboration.realtime.presence.Subscribable;

import java.util.Enumeration;
import java.util.Vector;

public class Server extends Presentity implements Subscribable
{
   /**
    * Every Server built in any session gets this same key, so it names the server itself rather
    * than a user.
    */
   private static final String SERVER_KEY = "__RTC_SERVER";
   
   /**
    * One listener per Server; getDocumentListener hands out this instance so document events reach
    * the outer object.
    */
   private ServerDocumentListener _serverDocumentListener = new ServerDocumentListener()
   {
      public void attributeChanged(ServerAttribute attr)
      {
         Server.this.attributeChanged(attr);
      }

      public void subscribed()
      {
         Server.this.subscribed();
      }

      public void subscribeFailed()
      {
         Server.this.subscribeFailed();
      }
   };

   public Server(RtcSession session)
   {
      super(new PresentityKey(SERVER_KEY), session);
   }

   /*
    * Notifies the server listeners of a changed attribute
    */
   protected void attributeChanged(ServerAttribute attr)
   {
      // Walks a clone, so listeners added or removed during a callback do not change the list
      // being notified. Each entry is cast to ServerListener and throws if it is not one.
      Enumeration v = ((Vector)_presentityListeners.clone()).elements();
      while (v.hasMoreElements())
         ((ServerListener)v.nextElement()).attributeChanged(attr);
   }

   public ServerAttribute getAttribute(String id)
   {
      // Casts the current document, so this only works once _document holds a ServerDocument.
      return ((ServerDocument)_document).getAttribute(id);
   }

   public void addServerListener(ServerListener l)
   {
      addPresentityListener(l);
   }

   public void removeServerListener(ServerListener l)
   {
      removePresentityListener(l);
   }

   protected void produceFakeEvent()
   {
      // Sends each existing attribute as a change event, so listeners receive the full current
      // state; with no attributes nobody is notified.
      ServerAttribute[] attrs = ((ServerDocument)_document).getAllAttributes();
      for (int i = 0; i < attrs.length; i++)
         attributeChanged(attrs[i]);
   }

   protected PresentityDocument createDocument()
   {
      // The string selects which kind of document the factory builds, keyed by the fixed server
      // key.
      return DocumentFactory.createDocument("Server Attribute Document", _key, _session);
   }

   protected DocumentSubscribeListener getDocumentListener()
   {
      return _serverDocumentListener;
   }

   public void unsubscribe()
   {
      // The superclass unsubscribe runs first; the document listener is detached afterwards, and
      // only if a document was created.
      super.unsubscribe();
      if (_document != null)
         stopListeningOnDocument();
   }
}
