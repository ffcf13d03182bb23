// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import com.pelravex.service.MarshalException;
import com.pelravex.service.UnmarshalException;
import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.TrapDestination;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The host's XML settings, kept in the agent state with a generation each: notifications
 * (RemoteNotifyServiceImpl's form), SNMP (SnmpConfiguration's form) and driver parameters
 * (SysConfig sections per adapter family). Nothing is sent anywhere but the test alert on loopback.
 */
final class Config
{
    static final String NOTIFY_DEFAULT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Notifications>\n"
            + "\t<Audible level=\"critical\"/>\n\t<Visual level=\"warning\"/>\n\t<SystemLog level=\"all\"/>\n</Notifications>\n";

    private final Agent agent;
    private final Properties state;
    private final String snmpDefault;

    Config(Agent agent)
    {
        this.agent = agent;
        this.state = agent.state;
        SnmpConfiguration c = new SnmpConfiguration(AgentMode.SUBAGENT, 0);
        c.getCommunities().add(new Community("public"));
        try
        {
            snmpDefault = c.toXml();
        }
        catch (MarshalException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** NOTIFY: op at 0, then flags 2, XML length 4, generation 6 and the XML at 18. */
    ByteBuffer notify(ByteBuffer p)
    {
        short op = p.getShort(0);
        if (op == 1)
        {
            byte[] xml = Session.utf8(state.getProperty("notify.xml", NOTIFY_DEFAULT));
            ByteBuffer r = Session.le(18 + xml.length + 1);
            r.putShort(0, op).putShort(4, (short) xml.length).putInt(6, gen("notify")).position(18);
            r.put(xml).clear();
            return r;
        }
        String xml = Session.str(p, 18, p.getShort(4) & 0xFFFF);
        Element root = parse(xml, "Notifications");
        if (op == 2)
        {
            state.setProperty("notify.xml", xml);
            bump("notify");
            agent.save();
            agent.log("Notification settings changed");
            agent.events((short) 6, 0, new byte[0]);
        }
        else if (op == 3)
        {
            String to = "";
            NodeList list = root.getElementsByTagName("Address");
            for (int i = 0; i < list.getLength(); i++)
                to = (to + " " + list.item(i).getTextContent().trim()).trim();
            Element server = first(root, "ServerAddress");
            if (to.length() > 0 && (server == null || server.getTextContent().trim().length() == 0))
                throw Agent.fail(47, "An e-mail recipient is set but no mail server.");
            if (!"none".equals(level(root, "Audible")))
                agent.alert(true, null);
            if (!"none".equals(level(root, "Visual")))
                agent.alert(false, "Test notification from " + agent.host.name);
            if (to.length() > 0)
                agent.log("Test e-mail to " + to + " not sent: the stand-in sends no mail");
        }
        else
            throw Agent.fail(14, "Unknown notification operation");
        p.putInt(6, gen("notify")).limit(18);
        return p;
    }

    /** SNMP get/set/test/status/defaults: CfgdSnmpArgs (flags 0, XML length 2, generation 4, XML 16). */
    ByteBuffer snmp(int op, ByteBuffer p)
    {
        String current = state.getProperty("snmp.xml", snmpDefault);
        if (op == 33 || op == 37)
            return args(0, op == 33 ? current : snmpDefault, gen("snmp"));
        if (op == 36)
        {
            SnmpConfiguration c = snmp(current);
            return args((c.getAgentMode() != AgentMode.DISABLED ? 3 : 2) | (c.getTrapsEnabled() ? 0xC : 8), null, 0);
        }
        String xml = Session.str(p, 16, p.getShort(2) & 0xFFFF);
        SnmpConfiguration c = snmp(xml);
        if (op == 35)
        {
            if (c.getAgentMode() != AgentMode.DISABLED && c.getCommunities().isEmpty())
                throw Agent.fail(60, "The SNMP agent has no community.");
            if (c.getTrapsEnabled() && c.getTrapDestinations().isEmpty())
                throw Agent.fail(60, "Traps are enabled but no trap destination is set.");
            for (TrapDestination d : c.getTrapDestinations())
                if (d.getAddress().getHostString().length() == 0)
                    throw Agent.fail(60, "A trap destination has no host.");
            agent.log("SNMP configuration tested (no trap sent)");
            return args(0, null, 0);
        }
        int generation = p.getShort(4) & 0xFFFF;
        if (generation != 0 && generation != gen("snmp"))
            throw Agent.fail(68, "The SNMP configuration was changed after it was read.");
        state.setProperty("snmp.xml", xml);
        bump("snmp");
        agent.save();
        agent.log("SNMP configuration changed");
        return args(0, null, gen("snmp"));
    }

    private static SnmpConfiguration snmp(String xml)
    {
        try
        {
            return SnmpConfiguration.fromXml(xml, 0);
        }
        catch (UnmarshalException e)
        {
            throw Agent.fail(67, "The SNMP configuration is not valid: " + e.getMessage());
        }
    }

    /** A zip of the host's MIB files in the temporary area. */
    File mibs() throws IOException
    {
        File f = agent.file(0, "mibs.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        try
        {
            Session.entry(zip, "STANDIN-AGENT-MIB.txt", "STANDIN-AGENT-MIB DEFINITIONS ::= BEGIN\r\n"
                    + "IMPORTS MODULE-IDENTITY, OBJECT-TYPE, Integer32, experimental FROM SNMPv2-SMI;\r\n"
                    + "standinAgent MODULE-IDENTITY\r\n    LAST-UPDATED \"202401010000Z\"\r\n    ORGANIZATION \"stand-in\"\r\n"
                    + "    CONTACT-INFO \"none\"\r\n    DESCRIPTION \"The simulated host of the stand-in agent.\"\r\n"
                    + "    ::= { experimental 7373 }\r\nadapterCount OBJECT-TYPE\r\n    SYNTAX Integer32\r\n"
                    + "    MAX-ACCESS read-only\r\n    STATUS current\r\n    DESCRIPTION \"Adapters in the host.\"\r\n"
                    + "    ::= { standinAgent 1 }\r\nEND\r\n");
        }
        finally
        {
            zip.close();
        }
        return f;
    }

    /**
     * SYSCFG get (all sections, or those of the template), set and defaults. Each section is an
     * adapter family; each setting answers status ok (stored value), default, error or unknown.
     */
    ByteBuffer syscfg(int op, ByteBuffer p)
    {
        int generation = op == 41 ? p.getShort(4) & 0xFFFF : 0;
        if (generation != 0 && generation != gen("syscfg"))
            throw Agent.fail(68, "The driver parameters were changed after they were read.");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SysConfig>");
        List<Element> sections = new ArrayList<Element>();
        if (op != 42 && p.limit() > 16)
            sections = children(parse(Session.str(p, 16, p.getShort(2) & 0xFFFF), "SysConfig"));
        else
        {
            for (String s : agent.host.sections())
                sb.append(section(op, s, new ArrayList<Element>()));
        }
        for (Element e : sections)
            sb.append(section(op, e.getTagName(), children(e)));
        if (op == 41)
        {
            bump("syscfg");
            // The new values are only stored in the agent state, and a reboot is marked as needed.
            // No driver receives them, and the simulated restart does not pass them to any driver
            // either.
            agent.host.rebootNeeded = true;
            agent.save();
            agent.log("Driver parameters changed");
        }
        return args(0, sb.append("</SysConfig>\n").toString(), gen("syscfg"));
    }

    private String section(int op, String section, List<Element> settings)
    {
        if (!agent.host.sections().contains(section))
            return "<" + section + " status=\"unknown\"/>";
        StringBuilder sb = new StringBuilder("<" + section + " status=\"ok\">");
        List<String> keys = new ArrayList<String>();
        for (Element e : settings)
            keys.add(e.getTagName());
        if (keys.isEmpty())
            keys = agent.host.settings(section);
        for (int i = 0; i < keys.size(); i++)
        {
            String key = keys.get(i), prop = "syscfg." + section + "." + key, value = state.getProperty(prop), status;
            if (!agent.host.settings(section).contains(key))
            {
                status = "unknown";
                value = null;
            }
            else if (op == 41)
            {
                value = settings.get(i).getTextContent().trim();
                if (value.length() == 0 || "default".equals(settings.get(i).getAttribute("status")))
                {
                    state.remove(prop);
                    value = null;
                }
                else if (Host.valid(key, value))
                    state.setProperty(prop, value);
                else
                {
                    sb.append("<" + key + " status=\"error\">" + value + "</" + key + ">");
                    continue;
                }
            }
            else if (op == 42)
                value = null;
            status = value == null ? "default" : "ok";
            sb.append("<" + key + " status=\"" + status + "\"" + (value == null ? "/>" : ">" + value + "</" + key + ">"));
        }
        return sb.append("</" + section + ">").toString();
    }

    private static ByteBuffer args(int flags, String xml, int generation)
    {
        byte[] x = Session.utf8(xml == null ? "" : xml);
        ByteBuffer r = Session.le(16 + x.length + (xml == null ? 0 : 1));
        r.putShort(0, (short) flags).putShort(2, (short) x.length).putShort(4, (short) generation).position(16);
        r.put(x).clear();
        return r;
    }

    private int gen(String key)
    {
        return Integer.parseInt(state.getProperty(key + ".gen", "1"));
    }

    private void bump(String key)
    {
        state.setProperty(key + ".gen", Integer.toString(gen(key) % 0xFFFF + 1));
    }

    private static Element parse(String xml, String root)
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element e = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (root.equals(e.getTagName()))
                return e;
        }
        catch (Exception e)
        {
            // refused below
        }
        throw Agent.fail(46, "The settings are not a valid " + root + " document.");
    }

    private static List<Element> children(Element e)
    {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) nodes.item(i));
        return list;
    }

    private static Element first(Element e, String tag)
    {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String level(Element root, String tag)
    {
        Element e = first(root, tag);
        return e == null ? "none" : e.getAttribute("level");
    }
}
