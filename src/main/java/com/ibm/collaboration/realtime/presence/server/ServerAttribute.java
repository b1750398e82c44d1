/*
 * A name and value pair for one server attribute, set in the constructor and never changed.
 */
package com.ibm.collaboration.realtime.presence.server;

public class ServerAttribute
{
   private String _name = "";
   private String _value = "";

   public ServerAttribute(String name, String value)
   {
      _name = name;
      _value = value;
   }

   public String getName()
   {
      return _name;
   }

   public String getValue()
   {
      return _value;
   }
}
