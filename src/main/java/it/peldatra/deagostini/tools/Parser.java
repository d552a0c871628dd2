/*
 * Turns XML response strings from the server into the app's key-value objects. Each parse method
 * builds a fresh DOM with DocumentBuilderFactory and copies the attributes of the first "response"
 * element into its result object. When success is "OK", it then walks further elements and copies
 * their attributes or text under their node names. Several methods also pass the userLogged flag
 * or their result to the Controllore singleton, so callers that read Controllore after a call see
 * the latest parse. Five methods return an Errore carrying the server message on failure, which is
 * why they return Object and callers must test the type. Every element a method reads must be
 * present, because item(0) on an empty NodeList returns null and the next call throws
 * NullPointerException.
 */
package it.peldatra.deagostini.tools;

import android.util.Log;

import it.peldatra.deagostini.oggetti.AssociatedProgram;
import it.peldatra.deagostini.oggetti.Avatar;
import it.peldatra.deagostini.oggetti.Config;
import it.peldatra.deagostini.oggetti.Day;
import it.peldatra.deagostini.oggetti.Epg;
import it.peldatra.deagostini.oggetti.Errore;
import it.peldatra.deagostini.oggetti.Evento;
import it.peldatra.deagostini.oggetti.ItemClassifica;
import it.peldatra.deagostini.oggetti.LogOut;
import it.peldatra.deagostini.oggetti.NotificaCompleta;
import it.peldatra.deagostini.oggetti.NotificaGenerale;
import it.peldatra.deagostini.oggetti.NotificaSingola;
import it.peldatra.deagostini.oggetti.Notifiche;
import it.peldatra.deagostini.oggetti.OggettoBackground;
import it.peldatra.deagostini.oggetti.OggettoClassifica;
import it.peldatra.deagostini.oggetti.OggettoHome;
import it.peldatra.deagostini.oggetti.OggettoInitStatus;
import it.peldatra.deagostini.oggetti.OggettoIntro;
import it.peldatra.deagostini.oggetti.OggettoLogin;
import it.peldatra.deagostini.oggetti.OggettoMessage;
import it.peldatra.deagostini.oggetti.OggettoReload;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.oggetti.Program;
import it.peldatra.deagostini.oggetti.TimeStamp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Carries no per-call state: each method creates its own factory, builder and Document, so the one
 * shared instance holds nothing between parses.
 */
public class Parser {

    /**
     * Created lazily by getInstance; it stays null until the first call.
     */
    private static Parser instance = null;

    /**
     * Creates the instance on the first call and returns the same one on every later call.
     */
    public static Parser getInstance() {

        if (instance == null)
            instance = new Parser();

        return instance;

    }

    /**
     * Private so that getInstance is the only way to obtain a Parser.
     */
    private Parser() {

    }

    // true for every node that is not a text node
    private boolean isNotTextNode(Node node) {
        // Indentation between elements is parsed as text nodes, so the loops call this to skip
        // them. Comment and CDATA nodes have other types, so they still pass the test.
        return node.getNodeType() != Node.TEXT_NODE;
    }

    /**
     * On success, fills a Config, hands it to Controllore and returns Boolean true rather than the
     * Config, so callers must fetch the config from Controllore. On failure it returns an Errore.
     * Example: <config><partecipa active="1">x</partecipa></config> yields partecipa=x and
     * partecipa_active=1.
     */
    public Object parsaConfig(String result) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList risposte = doc.getElementsByTagName("response");

        // Both attributes are read by name before success is checked, so a response without either
        // one throws NullPointerException even on the error path.
        NamedNodeMap attributi = risposte.item(0).getAttributes();
        String success = attributi.getNamedItem("success").getNodeValue();
        String message = attributi.getNamedItem("message").getNodeValue();

        // no error
        if (success.equalsIgnoreCase("OK")) {
            // Only the direct children of the first config element are read; deeper elements
            // contribute only through getTextContent.
            NodeList config = doc.getElementsByTagName("config").item(0).getChildNodes();

            Config objectConfig = new Config();

            for (int i = 0; i < config.getLength(); i++) {
                    Node nodo = config.item(i);

                if (isNotTextNode(nodo)) {

                    // getTextContent joins all descendant text, so a child that has its own
                    // sub-elements is stored as their concatenated text.
                    objectConfig.put(nodo.getNodeName(), nodo.getTextContent());

                    if (nodo.hasAttributes()) {
                        NamedNodeMap lista = nodo.getAttributes();

                        for (int d=0; d<lista.getLength(); d++) {
                            // Each attribute gets its own key, element name plus underscore plus
                            // attribute name, so attributes never collide with the element's own
                            // text key.
                            objectConfig.put(nodo.getNodeName() + '_' + lista.item(d).getNodeName(), lista.item(d).getNodeValue());
                        }
                    }

                }

            }

            // inserisco il messaggio
            objectConfig.put("message", message);

            // The version attributes are stored under their bare names with no prefix, so one of
            // them can share a key with a config child of the same name.
            Node version = doc.getElementsByTagName("version").item(0);
            if (version.hasAttributes()) {
                NamedNodeMap lista = version.getAttributes();

                for (int i=0; i<lista.getLength(); i++)
                    objectConfig.put(lista.item(i).getNodeName(), lista.item(i).getNodeValue());

            }

            // The first licenza element is required and is stored under its tag name "licenza"
            // with its full text content.
            Node lic = doc.getElementsByTagName("licenza").item(0);
            objectConfig.put(lic.getNodeName(), lic.getTextContent());

            // Prints two sample keys to standard output; this has no effect on the result.
            System.out.println("CONFIG:"+objectConfig.get("partecipa"));
            System.out.println("CONFIG:"+objectConfig.get("partecipa_active"));

            // Config must reach Controllore before returning, because the caller only gets true
            // back.
            Controllore.getInstance().setConfig(objectConfig);

            return true;

        } else {
            // The error path carries only the server message; nothing else from the response is
            // kept.
            Errore errore = new Errore();
            errore.put("message", message);
            return errore;
        }


    }

    /**
     * Returns an Epg holding the response attributes, the user attributes and a list of Day
     * objects, or an Errore when success is not OK. Days come from every "day" element in document
     * order.
     */
    public Object parsaEPG(String result) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList risposte = doc.getElementsByTagName("response");

        // All response attributes are copied first, so the success test and the error message both
        // read from the Epg map.
        NamedNodeMap attributi = risposte.item(0).getAttributes();

        Epg epg = new Epg();

        for (int i=0; i<attributi.getLength(); i++)
            epg.put(attributi.item(i).getNodeName(),attributi.item(i).getNodeValue());

        // no errors
        if (epg.get("success").equalsIgnoreCase("OK")) {

            // Boolean.parseBoolean gives true only for "true" in any case; a missing or different
            // value counts as logged out.
            Controllore.getInstance().setUserLogged(Boolean.parseBoolean(epg.get("userLogged")));

            // getElementsByTagName searches the whole document, so a day element at any depth
            // becomes its own Day.
            NodeList dayNodes = doc.getElementsByTagName("day");

            LinkedList<Day> days = new LinkedList<>();

            for (int i = 0; i < dayNodes.getLength(); i++) {
                    Node day = dayNodes.item(i);

                    Day dayObj = new Day();
                    NamedNodeMap attributes = day.getAttributes();

                    // The day element's attributes go straight into the Day map under their own
                    // names.
                    for (int j=0; j<attributes.getLength(); j++)
                        dayObj.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());

                    NodeList childs = day.getChildNodes();

                    for (int j = 0; j < childs.getLength(); j++) {
                            if (isNotTextNode(childs.item(j))) {

                            // Only children with more than one child node are read as program
                            // groups. Example: an indented <g> <p/> </g> has three nodes (text,
                            // element, text) and is read, while <g>x</g> has one text node and is
                            // skipped.
                            if (childs.item(j).hasChildNodes() && childs.item(j).getChildNodes().getLength() > 1) {
                                NodeList programmi = childs.item(j).getChildNodes();
                                // A new list is created per qualifying child, so each group starts
                                // empty.
                                LinkedList<Program> listaprogrammi = new LinkedList<>();
                                for (int k=0; k<programmi.getLength(); k++) {

                                    if (isNotTextNode(programmi.item(k))) {
                                        // One Program per element child of the group; its
                                        // attributes are copied as is.
                                        Program prog = new Program();
                                        Node programma = programmi.item(k);
                                        if (programma.hasAttributes()) {
                                            NamedNodeMap attributiProgramma = programma.getAttributes();
                                            for (int l = 0; l < attributiProgramma.getLength(); l++)
                                                prog.put(attributiProgramma.item(l).getNodeName(), attributiProgramma.item(l).getNodeValue());
                                        }

                                        if (programma.hasChildNodes()) {
                                            NodeList childProgramma = programma.getChildNodes();
                                            for (int l = 0; l < childProgramma.getLength(); l++) {
                                                // A fresh AssociatedProgram is created for every
                                                // child node, but it is only used when that child is
                                                // an element with attributes.
                                                AssociatedProgram associ = new AssociatedProgram();
                                                if (isNotTextNode(childProgramma.item(l)) && childProgramma.item(l).hasAttributes()) {
                                                    NamedNodeMap attributiProgramma = childProgramma.item(l).getAttributes();
                                                    for (int m = 0; m < attributiProgramma.getLength(); m++)
                                                        associ.put(attributiProgramma.item(m).getNodeName(), attributiProgramma.item(m).getNodeValue());

                                                    // Called once for each attributed child, so with
                                                    // several such children the last call is made with
                                                    // the last one.
                                                    prog.setProgrammaAssociato(associ);
                                                }
                                            }
                                        }

                                        listaprogrammi.add(prog);
                                    }

                                    // Runs on every pass of the k loop with the list that later
                                    // passes keep filling; a day with several qualifying children
                                    // receives each group's list in turn.
                                    dayObj.setListaProgrammi(listaprogrammi);

                                }
                            }
                        }

                    }
                    // Every day is added even when it had no program groups, so the list length
                    // equals the number of day elements.
                    days.add(dayObj);

                }

            epg.setListaGiorni(days);

            // The first user element is required; its attributes are merged into the same map as
            // the response attributes, by name.
            Node user = doc.getElementsByTagName("user").item(0);
            if (user.hasAttributes()) {
                for (int i=0; i<user.getAttributes().getLength(); i++)
                    epg.put(user.getAttributes().item(i).getNodeName(), user.getAttributes().item(i).getNodeValue());
            }

            return epg;

        } else {
            Errore errore = new Errore();
            errore.put("message", epg.get("message"));
            return errore;
        }


    }

    /**
     * Returns an OggettoHome with the response and user attributes and a flat list of Program
     * objects, and stores it in Controllore as well. On failure it prints and returns an Errore.
     */
    public Object parsaHome(String result) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList risposte = doc.getElementsByTagName("response");

        NamedNodeMap attributi = risposte.item(0).getAttributes();

        OggettoHome home = new OggettoHome();

        for (int i=0; i<attributi.getLength(); i++)
            home.put(attributi.item(i).getNodeName(),attributi.item(i).getNodeValue());

        // no errors
        if (home.get("success").equalsIgnoreCase("OK")) {

            Controllore.getInstance().setUserLogged(Boolean.parseBoolean(home.get("userLogged")));

            // Matches program elements at any depth, so a program nested inside another program
            // becomes a separate entry as well.
            NodeList programNodes = doc.getElementsByTagName("program");

            LinkedList<Program> programs = new LinkedList<>();

            for (int i = 0; i < programNodes.getLength(); i++) {
                Node programNode = programNodes.item(i);

                Program program = new Program();
                NamedNodeMap attributes = programNode.getAttributes();

                // Program attributes are copied first; the associated program is attached
                // afterwards from the child elements.
                for (int j=0; j<attributes.getLength(); j++)
                    program.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());

                NodeList childs = programNode.getChildNodes();

                for(int j=0; j<childs.getLength(); j++) {
                    if (isNotTextNode(childs.item(j))) {
                        AssociatedProgram associ = new AssociatedProgram();
                        // Only element children that have attributes are turned into associated
                        // programs; bare elements are ignored.
                        if (isNotTextNode(childs.item(j)) && childs.item(j).hasAttributes()) {
                            NamedNodeMap attributiProgramma = childs.item(j).getAttributes();
                            for (int m = 0; m < attributiProgramma.getLength(); m++)
                                associ.put(attributiProgramma.item(m).getNodeName(), attributiProgramma.item(m).getNodeValue());

                            // Called once per attributed child, so the last such child is the one
                            // set last.
                            program.setProgrammaAssociato(associ);
                        }
                    }

                }
                programs.add(program);

            }

            // The list is set even when no program element exists, in which case it is empty.
            home.setListaProgram(programs);

            Node user = doc.getElementsByTagName("user").item(0);
            if (user.hasAttributes()) {
                for (int i=0; i<user.getAttributes().getLength(); i++)
                    home.put(user.getAttributes().item(i).getNodeName(), user.getAttributes().item(i).getNodeValue());
            }

            // The same object is both stored in Controllore and returned, so later changes to it
            // through either reference are visible through the other.
            Controllore.getInstance().setOggettoHome(home);

            return home;

        } else {
            // Prints the server message to standard output before building the Errore.
            System.out.println("error: "+home.get("message"));
            Errore errore = new Errore();
            errore.put("message", home.get("message"));
            return errore;
        }


    }

    /**
     * Returns an OggettoMessage holding the response attributes plus the text of the first
     * messagebox element, or an Errore when success is not OK.
     */
    public Object parsaMessage(String result) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList risposte = doc.getElementsByTagName("response");

        NamedNodeMap attributi = risposte.item(0).getAttributes();

        OggettoMessage message = new OggettoMessage();

        for (int i=0; i<attributi.getLength(); i++)
            message.put(attributi.item(i).getNodeName(),attributi.item(i).getNodeValue());

        // no err
        if (message.get("success").equalsIgnoreCase("OK")) {

            Controllore.getInstance().setUserLogged(Boolean.parseBoolean(message.get("userLogged")));

            // Stored under the fixed key "messagebox"; the element must exist on the success path
            // or this throws NullPointerException.
            message.put("messagebox", doc.getElementsByTagName("messagebox").item(0).getTextContent());

            return message;

        } else {

            Errore errore = new Errore();
            errore.put("message", message.get("message"));
            return errore;

        }

    }

    /**
     * Returns an OggettoClassifica with a global and a weekly ranking, their summary values and
     * the user attributes, or an Errore when success is not OK.
     */
    public Object parsaClassifica(String result) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Unlike the other methods, this one parses bytes from String.getBytes in the platform
        // default charset. The parser then decodes them as the XML declaration says, UTF-8 if
        // there is none, so non-ASCII text relies on the two matching.
        Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));

        NodeList risposte = doc.getElementsByTagName("response");

        NamedNodeMap attributi = risposte.item(0).getAttributes();

        OggettoClassifica classifica = new OggettoClassifica();

        for (int i=0; i<attributi.getLength(); i++)
            classifica.put(attributi.item(i).getNodeName(),attributi.item(i).getNodeValue());

        // no err
        if (classifica.get("success").equalsIgnoreCase("OK")) {

            Controllore.getInstance().setUserLogged(Boolean.parseBoolean(classifica.get("userLogged")));

            // classifica globale
            Node classificaGlobale = doc.getElementsByTagName("classificaGlobale").item(0);

            // classifica settimanale
            Node classificaSettimanale = doc.getElementsByTagName("classificaSettimanale").item(0);

            // attributi nodo globale
            if (classificaGlobale.hasAttributes()) {
                // Only three attribute names are kept, matched ignoring case and renamed per
                // ranking. Example: posizione="3" is stored as posizione_globale=3; other
                // attributes are dropped.
                NamedNodeMap attributes = classificaGlobale.getAttributes();
                for (int i=0; i<attributes.getLength(); i++) {
                    if (attributes.item(i).getNodeName().equalsIgnoreCase("posizione")) {
                        classifica.put("posizione_globale", attributes.item(i).getNodeValue());
                    } else if (attributes.item(i).getNodeName().equalsIgnoreCase("stelline")) {
                        classifica.put("stelline_globale", attributes.item(i).getNodeValue());
                    } else if (attributes.item(i).getNodeName().equalsIgnoreCase("nome")) {
                        classifica.put("nomeGlobale", attributes.item(i).getNodeValue());
                    }
                }
            }

            // lista classifica globale
            if (classificaGlobale.hasChildNodes()) {
                LinkedList<ItemClassifica> oggettiClassificaGlobale = new LinkedList<>();
                NodeList childNodes = classificaGlobale.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    // Element children with attributes become ranking entries. An element named
                    // social that has no attributes supplies the social_globale text instead,
                    // while a social element with attributes is read as an entry.
                    if (isNotTextNode(childNodes.item(i)) && childNodes.item(i).hasAttributes()) {
                        ItemClassifica item = new ItemClassifica();
                        NamedNodeMap attributes = childNodes.item(i).getAttributes();
                        for (int j=0; j < attributes.getLength(); j++)
                            item.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());

                        oggettiClassificaGlobale.add(item);
                    } else if (childNodes.item(i).getNodeName().equalsIgnoreCase("social")) {
                        classifica.put("social_globale", childNodes.item(i).getTextContent());
                    }
                }

                // Set only when the node has children; it then holds the entries in document
                // order.
                classifica.setClassificaGlobale(oggettiClassificaGlobale);

            }

            // attributi nodo settimanale
            if (classificaSettimanale.hasAttributes()) {
                // Same renaming as for the global node, with the suffix _settimanale or the key
                // nomeSettimanale. Both ranking elements must exist, or the hasAttributes calls
                // throw.
                NamedNodeMap attributes = classificaSettimanale.getAttributes();
                for (int i=0; i<attributes.getLength(); i++) {
                    if (attributes.item(i).getNodeName().equalsIgnoreCase("posizione")) {
                        classifica.put("posizione_settimanale", attributes.item(i).getNodeValue());
                    } else if (attributes.item(i).getNodeName().equalsIgnoreCase("stelline")) {
                        classifica.put("stelline_settimanale", attributes.item(i).getNodeValue());
                    } else if (attributes.item(i).getNodeName().equalsIgnoreCase("nome")) {
                        classifica.put("nomeSettimanale", attributes.item(i).getNodeValue());
                    }
                }
            }

            // lista classifica settimanale
            if (classificaSettimanale.hasChildNodes()) {
                LinkedList<ItemClassifica> oggettiClassificaSettimanale = new LinkedList<>();
                NodeList childNodes = classificaSettimanale.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    // Same rule as the global list: attributed elements become entries and an
                    // attribute-less social element fills social_settimanale.
                    if (isNotTextNode(childNodes.item(i)) && childNodes.item(i).hasAttributes()) {
                        ItemClassifica item = new ItemClassifica();
                        NamedNodeMap attributes = childNodes.item(i).getAttributes();
                        for (int j=0; j < attributes.getLength(); j++)
                            item.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());

                        oggettiClassificaSettimanale.add(item);
                    } else if (childNodes.item(i).getNodeName().equalsIgnoreCase("social")) {
                        classifica.put("social_settimanale", childNodes.item(i).getTextContent());
                    }
                }

                classifica.setClassificaSettimanale(oggettiClassificaSettimanale);

            }

            // User attributes are added last, into the same map as the renamed ranking values.
            Node user = doc.getElementsByTagName("user").item(0);
            if (user.hasAttributes()) {
                for (int i=0; i<user.getAttributes().getLength(); i++)
                    classifica.put(user.getAttributes().item(i).getNodeName(), user.getAttributes().item(i).getNodeValue());
            }

            return classifica;

        } else {

            Errore errore = new Errore();
            errore.put("message", classifica.get("message"));
            return errore;

        }

    }

    /**
     * Does not check success: it returns a LogOut with every response attribute, and the caller
     * decides what the values mean.
     */
    public Object parsaLogOut(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList risposte = doc.getElementsByTagName("response");

        NamedNodeMap attributi = risposte.item(0).getAttributes();

        LogOut logOut = new LogOut();

        for (int i=0; i<attributi.getLength(); i++)
            logOut.put(attributi.item(i).getNodeName(),attributi.item(i).getNodeValue());

        return logOut;
    }

    /**
     * Merges the response attributes and the text of each non-text direct child of response into
     * one map. Example: <response success="OK"><token>abc</token></response> gives success=OK and
     * token=abc. There is no success check here.
     */
    public OggettoLogin parsaLogin(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList risposte = doc.getElementsByTagName("response");
        NamedNodeMap attributi = risposte.item(0).getAttributes();

        OggettoLogin obj = new OggettoLogin();

        for (int i=0; i<attributi.getLength(); i++)
            obj.put(attributi.item(i).getNodeName(),attributi.item(i).getNodeValue());

        // Only direct children are read; their nested elements contribute only through
        // getTextContent.
        NodeList figli = risposte.item(0).getChildNodes();

        for (int i=0; i<figli.getLength(); i++)
            if (figli.item(i).getNodeType() != Node.TEXT_NODE)
                obj.put(figli.item(i).getNodeName(), figli.item(i).getTextContent());

        return obj;
    }

    /**
     * Same flat layout as parsaLogin: the response attributes, then each element child's name
     * mapped to its text, with no success check.
     */
    public OggettoInitStatus parsaInitStatus(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList risposte = doc.getElementsByTagName("response");
        NamedNodeMap attributi = risposte.item(0).getAttributes();

        OggettoInitStatus obj = new OggettoInitStatus();

        for (int i=0; i<attributi.getLength(); i++)
            obj.put(attributi.item(i).getNodeName(),attributi.item(i).getNodeValue());

        NodeList figli = risposte.item(0).getChildNodes();

        for (int i=0; i<figli.getLength(); i++)
            if (figli.item(i).getNodeType() != Node.TEXT_NODE)
                obj.put(figli.item(i).getNodeName(), figli.item(i).getTextContent());

        return obj;
    }

    /**
     * Returns nothing: it builds one Avatar per avatar element anywhere in the document and hands
     * the list to Controllore. With no avatar elements, an empty list is handed over.
     */
    public void parsaAvatar(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        LinkedList<Avatar> lista = new LinkedList<>();

        Avatar avt;

        NodeList avatars = doc.getElementsByTagName("avatar");
        for (int i=0; i<avatars.getLength(); i++) {
            Node avatar = avatars.item(i);

            if (isNotTextNode(avatar)) {
                avt = new Avatar();

                NamedNodeMap attributi = avatar.getAttributes();
                // Each avatar keeps all of its attributes under their own names.
                for (int j=0; j<attributi.getLength(); j++)
                    avt.put(attributi.item(j).getNodeName(),attributi.item(j).getNodeValue());

                lista.add(avt);
            }

        }

        Controllore.getInstance().setListaAvatar(lista);

    }

    /**
     * Builds one TimeStamp per timestamp element, in document order, and wraps the list in an
     * Evento. Each TimeStamp is a single flat map, so values from different nesting levels that
     * share a name share one key.
     */
    public Evento parsaListaEventi(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        LinkedList<TimeStamp> lista = new LinkedList<>();

        TimeStamp timeStamp;

        Evento evento = new Evento();

        NodeList timestampNodes = doc.getElementsByTagName("timestamp");
        for (int i=0; i<timestampNodes.getLength(); i++) {
            Node timestampNode = timestampNodes.item(i);

            if (isNotTextNode(timestampNode)) {
                timeStamp = new TimeStamp();

                NodeList figli = timestampNode.getChildNodes();
                for (int j=0; j<figli.getLength(); j++) {

                    if (isNotTextNode(figli.item(j))) {

                        // An adv child is unpacked: the children of its calls element are lifted
                        // into the timestamp map, and every other child of adv is stored by name
                        // with its text.
                        if (figli.item(j).getNodeName().equalsIgnoreCase("adv")) {

                            if (figli.item(j).hasChildNodes()) {
                                NodeList figliAdv = figli.item(j).getChildNodes();

                                for (int k=0; k<figliAdv.getLength(); k++) {

                                    if (isNotTextNode(figliAdv.item(k))) {
                                        if (figliAdv.item(k).getNodeName().equalsIgnoreCase("calls")) {

                                            if (figliAdv.item(k).hasChildNodes()) {
                                                NodeList figliCalls = figliAdv.item(k).getChildNodes();

                                                for (int l=0; l<figliCalls.getLength(); l++) {

                                                    if (isNotTextNode(figliCalls.item(l)))
                                                        timeStamp.put(figliCalls.item(l).getNodeName(), figliCalls.item(l).getTextContent());

                                                }

                                            }

                                        } else {
                                            timeStamp.put(figliAdv.item(k).getNodeName(), figliAdv.item(k).getTextContent());
                                        }
                                    }

                                }

                            }

                        } else if (figli.item(j).getNodeName().equalsIgnoreCase("call")) {
                            // Unlike the other branches, this loop keeps text nodes, so whitespace
                            // between the children of call is stored under the key "#text".
                            NodeList childs = figli.item(j).getChildNodes();

                            for (int k=0; k<childs.getLength(); k++) {
                                timeStamp.put(childs.item(k).getNodeName(), childs.item(k).getTextContent());
                            }

                        } else {
                            // Any other element child is stored under its tag name with its full
                            // text content.
                            timeStamp.put(figli.item(j).getNodeName(), figli.item(j).getTextContent());
                        }
                    }

                }

                lista.add(timeStamp);
            }

        }

        // No response attributes are read, so the Evento carries only the timestamps.
        evento.setListaTimeStamp(lista);

        return evento;

    }

    /**
     * Merges the attributes of the first datiPersonali element and of the first user element into
     * one OggettoStatus, without reading the response's success flag. Both elements are required.
     */
    public OggettoStatus parsaStatus(String result) throws SAXException, IOException, ParserConfigurationException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList n = doc.getElementsByTagName("datiPersonali");
        Node dati = n.item(0);

        OggettoStatus obj = new OggettoStatus();

        if (dati.hasAttributes()) {
            NamedNodeMap attr = dati.getAttributes();

            for (int i=0; i<attr.getLength(); i++) {

                if (isNotTextNode(attr.item(i)))
                    obj.put(attr.item(i).getNodeName(), attr.item(i).getNodeValue());

            }

        }

        // User attributes come after the personal data in the same map, so a name present on both
        // elements uses one key.
        n = doc.getElementsByTagName("user");
        Node user = n.item(0);

        if (user.hasAttributes()) {
            NamedNodeMap userattr = user.getAttributes();

            for (int i=0; i<userattr.getLength(); i++) {

                if (isNotTextNode(userattr.item(i)))
                    obj.put(userattr.item(i).getNodeName(), userattr.item(i).getNodeValue());

            }

        }

        return obj;

    }

    /**
     * Builds one list with the singoli notifications first and the completi notifications after
     * them, then adds the user attributes. Both container elements and user must exist.
     */
    public Notifiche parsaNotifiche(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        Notifiche objNotifica = new Notifiche();

        LinkedList<NotificaGenerale> listaNotifiche = new LinkedList<>();

        if (doc.getElementsByTagName("singoli").item(0).hasChildNodes()) {

            NodeList childNodes = doc.getElementsByTagName("singoli").item(0).getChildNodes();

            for (int i=0; i<childNodes.getLength(); i++) {
                if (isNotTextNode(childNodes.item(i))) {

                    NotificaSingola singola = new NotificaSingola();
                    NamedNodeMap attributes = childNodes.item(i).getAttributes();

                    // MOSTRA_HEADER marks the first item of each section. Here it is true only
                    // while the list is still empty.
                    singola.put("MOSTRA_HEADER", "false");

                    if (listaNotifiche.isEmpty()) singola.put("MOSTRA_HEADER", "true");

                    for (int j=0; j<attributes.getLength(); j++) {
                        singola.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                    }

                    listaNotifiche.add(singola);

                }

            }

        }

        // The list size after the singoli pass marks where the completi start. Example: two
        // singoli and three completi give sizes 2, 3 and 4 at their checks, so only the first
        // completa gets true.
        int singoli = listaNotifiche.size();
        if (doc.getElementsByTagName("completi").item(0).hasChildNodes()) {

            NodeList childNodes = doc.getElementsByTagName("completi").item(0).getChildNodes();

            for (int i=0; i<childNodes.getLength(); i++) {
                if (isNotTextNode(childNodes.item(i))) {

                    NotificaCompleta completa = new NotificaCompleta();
                    NamedNodeMap attributes = childNodes.item(i).getAttributes();

                    completa.put("MOSTRA_HEADER", "false");

                    if (listaNotifiche.size() == singoli) completa.put("MOSTRA_HEADER", "true");

                    // The attributes are put after MOSTRA_HEADER, so they are written after the
                    // header flag.
                    for (int j=0; j<attributes.getLength(); j++) {
                        completa.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                    }

                    listaNotifiche.add(completa);

                }

            }

        }

        // The list is set even when both sections are empty.
        objNotifica.setListaNotifiche(listaNotifiche);

        Node user = doc.getElementsByTagName("user").item(0);

        if (user.hasAttributes()) {
            NamedNodeMap userattr = user.getAttributes();

            for (int i=0; i<userattr.getLength(); i++) {

                if (isNotTextNode(userattr.item(i)))
                    objNotifica.put(userattr.item(i).getNodeName(), userattr.item(i).getNodeValue());

            }

        }

        return objNotifica;
    }

    /**
     * Returns an OggettoReload with the response attributes. On success it adds the background and
     * intro settings read from the first reload element. On failure the object is returned without
     * an Errore, so callers must check success themselves.
     */
    public OggettoReload parsaReload(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        NodeList risposte = doc.getElementsByTagName("response");
        NamedNodeMap attributi = risposte.item(0).getAttributes();

        OggettoReload reloadObj = new OggettoReload();

        for (int i=0; i<attributi.getLength(); i++)
            reloadObj.put(attributi.item(i).getNodeName(),attributi.item(i).getNodeValue());

        if (reloadObj.get("success").equalsIgnoreCase("OK")) {

            NodeList reloadList = doc.getElementsByTagName("reload");

            NodeList childNodes = reloadList.item(0).getChildNodes();

            for (int i=0; i<childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                // Logs each child's node-type test under the tag RESULT at debug level; this has
                // no effect on the result.
                Log.d("RESULT", String.valueOf(isNotTextNode(item)));

                if (isNotTextNode(item)) {

                    if (item.getNodeName().equalsIgnoreCase("background")) {

                        OggettoBackground back = new OggettoBackground();

                        // The active attribute is required; getNamedItem returns null when it is
                        // absent, and getNodeValue then throws. The element text is stored as the
                        // link.
                        back.put("active",item.getAttributes().getNamedItem("active").getNodeValue());
                        back.put("link",item.getTextContent());

                        reloadObj.setBackground(back);

                    }

                    if (item.getNodeName().equalsIgnoreCase("intro")) {

                        OggettoIntro intro = new OggettoIntro();

                        // All four attributes, active, time, delay and onresume, are required for
                        // the same reason. The element text becomes the link.
                        intro.put("active",item.getAttributes().getNamedItem("active").getNodeValue());
                        intro.put("time",item.getAttributes().getNamedItem("time").getNodeValue());
                        intro.put("delay",item.getAttributes().getNamedItem("delay").getNodeValue());
                        intro.put("onresume",item.getAttributes().getNamedItem("onresume").getNodeValue());
                        intro.put("link",item.getTextContent());

                        // Background and intro are checked independently, so a reload may set
                        // either one, both or neither.
                        reloadObj.setIntro(intro);

                    }

                }


            }

        }

        return reloadObj;

    }

}
