package app.devices;

import java.sql.Timestamp;
import java.util.Comparator;

import org.w3c.dom.Element;

/**
 * Contains details of one network event, such as a move or add
 *
 */
public class NetworkEvent implements Comparable {

    public int eventId;
    public int descId;
    public Timestamp occurred;
    public String ipAddress;
    public String description;
    public int type;
    public int eventClass;

    /**
     * A regex in which '.' matches any character. For a MAC written xx:xx:xx:xx:xx:xx it matches
     * the 13 middle characters from the first colon to the last colon, leaving out the first and
     * last octets.
     */
    static final String MAC_PATTERN = ":..:..:..:..:";
    /**
     * Has the same 13-character length as a MAC_PATTERN match, so replacing a match with it leaves
     * every other index in the description unchanged.
     */
    static final String MAC_MARKER = "XXXXXXXXXXXXX";

    public static final int EVENT_TYPE_1   = 1;
    public static final int EVENT_TYPE_2   = 2;
    public static final int EVENT_TYPE_3   = 3;
    public static final int EVENT_TYPE_4   = 4;
    public static final int EVENT_TYPE_5   = 5; 
    public static final int EVENT_TYPE_6   = 6;
    public static final int EVENT_TYPE_7   = 7;
    public static final int EVENT_TYPE_9   = 9;
    public static final int EVENT_TYPE_13  = 13;
    public static final int EVENT_TYPE_17  = 17;
    public static final int EVENT_TYPE_19  = 19; 
    public static final int EVENT_TYPE_20  = 20;
    public static final int EVENT_TYPE_23  = 23;
    public static final int EVENT_TYPE_25  = 25;
    public static final int EVENT_TYPE_26  = 26;
    public static final int EVENT_TYPE_27  = 27;
    public static final int EVENT_TYPE_28  = 28;
    public static final int EVENT_TYPE_29  = 29;
    public static final int EVENT_TYPE_30  = 30;
    public static final int EVENT_TYPE_31  = 31;
    public static final int EVENT_TYPE_32  = 32;
    public static final int EVENT_TYPE_33  = 33;
    public static final int EVENT_TYPE_34  = 34;
    public static final int EVENT_TYPE_35  = 35;
    public static final int EVENT_TYPE_36  = 36;
    public static final int EVENT_TYPE_37  = 37;
    public static final int EVENT_TYPE_101 = 101;
    public static final int EVENT_TYPE_102 = 102;
    public static final int EVENT_TYPE_103 = 103;
    public static final int EVENT_TYPE_104 = 104;
    public static final int EVENT_TYPE_105 = 105;
    public static final int EVENT_TYPE_106 = 106;
    public static final int EVENT_TYPE_107 = 107;
    public static final int EVENT_TYPE_108 = 108;
    public static final int EVENT_TYPE_109 = 109;
    
    
    public NetworkEvent(int eventId, int descId, Timestamp occured, String ipAddress, String description, int type, int eventClass ) {
        this.eventId = eventId;
        this.descId = descId;
        this.occurred = occured;
        this.ipAddress = ipAddress;
        this.description = description;
        this.type = type;
        this.eventClass = eventClass;
    }
    
    /**
     * Defaults: eventId is -1, and occurred is the time of construction.
     */
    public NetworkEvent() {
        this.eventId = -1;
        this.descId = 0;
        this.occurred = TimeUtil.currentTimestamp();
        this.ipAddress = "0.0.0.0";
        this.description = "undefined";
        this.type = 0;
        this.eventClass = 0;
    }

    /**
     * return the number of mac addresses (0 to 2) present in the description.
     * 
     * @return
     */
    public int getMacCount() {
        // Each match removes 13 characters, so a shorter string means a match was found. Any
        // 13-character run with colons at every third place counts, not only MACs. Counting stops
        // at 2, so a third match still gives 2. Throws NullPointerException if description is
        // null.
        String stripped = description.replaceFirst(MAC_PATTERN, "");
        if (stripped.length() < description.length()) { // we removed one mac address
            String strippedAgain = stripped.replaceFirst(MAC_PATTERN, "");
            if (strippedAgain.length() < stripped.length()) { // we removed another mac address
            return 2;    
        }
           return 1;
    }
    return 0;
  }

    /**
     * return the first mac in the description - there may or may not be a second.
     * 
     * @return 
     */
    public String getFirstMac() {
        String mac = "";
        
        // just in case the first mac is not at the start of the string
        // replace the first match with the marker, then take the 17 chars starting two before it
        int index = description.replaceFirst(MAC_PATTERN, MAC_MARKER).indexOf(MAC_MARKER) -2;
        if (index >= 0) {
             mac = description.substring(index, index+17);
        } else {
            System.out.println("IvEvent:getFirstMac failed.");
        }
        // Colons become spaces, giving "xx xx xx xx xx xx". The result is empty on failure.
        return mac.replace(':', ' ');
    }
    
    /**
     *  return the second mac in the description.
     * 
     * @return 
     */
    public String getSecondMac() {
        String mac = "";
        
        // replace the first match with the marker, then look for the second marker
        // and take the 17 chars starting two before it
        String tmp = description.replaceFirst(MAC_PATTERN, MAC_MARKER);
        if (tmp.indexOf(MAC_MARKER) - 2 >= 0) {        
            // The marker holds no colons, so the second replaceFirst can only hit the next MAC.
            // Searching from the end of the first marker finds it, and the equal lengths keep the
            // index valid in the description.
            int index = tmp.replaceFirst(MAC_PATTERN, MAC_MARKER).indexOf(MAC_MARKER, tmp.indexOf(MAC_MARKER) + MAC_MARKER.length()) -2;
            if (index > 0) {
                mac = description.substring(index, index+17);
            } else {
                System.out.println("ivEvent: getSecondMac: 2nd mac not found");
            }
        } else {
            System.out.println("ivEvent: getSecondMac: 1st mac not found");
        }
        return mac.replace(':', ' ');
    }

    
    
    public boolean isMovedToSubnet() {
        // A phrase at index 0 returns false, because only positions above 0 count. The same
        // applies to the two checks below.
        if (description.indexOf("moved to subnet") > 0) {
            return true;
        }
        return false;
    }
 
    public boolean isJoinedNetwork() {
        if (description.indexOf("joined network") > 0) {
            return true;
        }
        return false;
    }
    public boolean isTopParent() {
        if (description.indexOf("top parent") > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "id=" + eventId + " (" + type + ")  " + ipAddress + "  " + occurred + "  " + description;
    }
    // write data members as attributes of an xml element
    public void writeToElement(Element e) {
        // eventClass is not written. A null occurred becomes the text "null".
        e.setAttribute("id", ""+eventId);
        e.setAttribute("descid", ""+descId);
        e.setAttribute("type", ""+type);
        e.setAttribute("ipAddress", ipAddress);
        e.setAttribute("occurred", ""+occurred);
        e.setAttribute("description", description);
    }
    
    /**
     * orders events by the time they occurred
     * @param theObject
     * @return
     * @throws ClassCastException 
     */
    @Override
    public int compareTo(Object theObject) throws ClassCastException {
        // Orders by occurred only, so two events with the same timestamp compare as 0 whatever
        // their ids. A null occurred throws NullPointerException.
        if (!(theObject instanceof NetworkEvent)) {
            throw new ClassCastException("An IvEvent object was expected.");
        }
        Timestamp firstDate = ((NetworkEvent) theObject).occurred;
        return (this.occurred.compareTo(firstDate));

    }
  
    /**
       * comparator to order list by ip then event id
       */
      public static Comparator<NetworkEvent> IP_THEN_ID_ORDER = new Comparator() {
        
        public int compareByIpThenId(NetworkEvent one, NetworkEvent two){
            // Events whose ips compare equal are put in ascending eventId order; equal ids give 0.
            int r = (new NaturalKey(one.ipAddress).compareWith( new NaturalKey(two.ipAddress)));
            
            if (0 == r)  {
                if (one.eventId < two.eventId) r = -1; 
                else if (one.eventId > two.eventId) r = 1;
            }
            return r;            
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Throws ClassCastException if the list holds anything other than NetworkEvent.
            return compareByIpThenId((NetworkEvent) o1, (NetworkEvent) o2);                
        }
    };
   
      /**
       * extract the part of the description contained between parentheses
       * @return the text between the first '(' and the last ')'
       */
      public static String  extractParenthesized(NetworkEvent e) {
          // For example, "a (b) c (d)" gives "b) c (d". With no '(' the result starts at index 0.
          // With no ')', or ')' before '(', substring throws StringIndexOutOfBoundsException.
          int lp = e.description.indexOf("(");
          int rp = e.description.lastIndexOf(")");
          return e.description.substring(lp+1, rp);
      }
}
