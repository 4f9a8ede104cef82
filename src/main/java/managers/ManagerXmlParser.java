/*
 * Turns an XML fragment that describes one attribute into an AdValue. parseAtts wraps the text in
 * a synthetic root, parses it with the DOM parser and passes the root's children to findNode.
 * findNode sends edit, filter and view elements to adatrInterpreter and select elements to
 * parseOption, and descends into nested root elements. All helpers write into the static adValue
 * field, so parseAtts must create that field before the walk starts. Any failure is printed, and
 * the partly filled AdValue is returned.
 */
package managers;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import model.AdValue;
import model.Adatr;
import model.Option;
import model.SelectOption;
import model.TypeAdValue;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ManagerXmlParser {
    /**
     * Reset at the start of every parseAtts call, which lets findNode and its helpers fill it
     * without taking it as an argument.
     */
    private static AdValue adValue;

    public static AdValue parseAtts(String string, Adatr adatr) {
        adValue = new AdValue();

        // The fragment may hold several sibling elements, such as edit and view, and a document
        // needs one root, so the text is wrapped and findNode walks the wrapper's children.
        String startRootTag = "<akano_root_tag>\n";
        String endRootTag = "</akano_root_tag>\n";

        try {
            // обрамляем фрагмент общим корнем, чтобы получился валидный документ
            String data = startRootTag + string + endRootTag;
            // Every ampersand is escaped, so text like "A & B" parses instead of failing as a bare
            // ampersand; the wrapper tags contain none, so they are unaffected.
            data = data.replace("&", "&amp;");

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            // The text is encoded as UTF-8 explicitly, so non-ASCII titles decode the same on any
            // platform default charset.
            Document doc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(data.getBytes("utf-8"))));
            if (!doc.hasChildNodes()) return adValue;

            // The attribute's server id is stored before any child is read, so it is present even
            // if the walk later fails.
            adValue.setAdatrId(adatr.getServerId());

            findNode(doc.getChildNodes().item(0).getChildNodes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adValue;
    }

    // обход нод; вложенные "root" разбираются рекурсивно
    private static void findNode(NodeList nodeList) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node tempNode = nodeList.item(i);
            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
                TypeAdValue typeAdValue = new TypeAdValue();
                typeAdValue.setAdValue(adValue);

                if (tempNode.getNodeName().equals("edit")) {
                    adatrInterpreter(tempNode, typeAdValue);
                    adValue.setEdit(typeAdValue);
                } else if (tempNode.getNodeName().equals("filter")) {
                    adatrInterpreter(tempNode, typeAdValue);
                    adValue.setFilter(typeAdValue);
                } else if (tempNode.getNodeName().equals("view")) {
                    adatrInterpreter(tempNode, typeAdValue);
                    adValue.setView(typeAdValue);
                } else if (tempNode.getNodeName().equals("select")) {
                    SelectOption selectOption = parseOption(tempNode);
                    adValue.setSelect(selectOption);
                } else if (tempNode.getNodeName().equals("root")) {
                    findNode(tempNode.getChildNodes());
                }
            }
        }
    }

    // interpretation node Adatr
    private static void adatrInterpreter(Node nodeAdatr, TypeAdValue typeAdValue) {
        nodeToString(nodeAdatr);

        // Each known attribute maps to one TypeAdValue setter; unknown attributes, or an element
        // with none, leave the defaults.
        if (nodeAdatr.hasAttributes()) {
            NamedNodeMap adatrNodeList = nodeAdatr.getAttributes();
            Node item;

            for (int i = 0; i < adatrNodeList.getLength(); i++) {
                item = adatrNodeList.item(i);

                if (item.getNodeName().equals("title")) {
                    typeAdValue.setTitle(item.getTextContent());
                } else if (item.getNodeName().equals("type")) {
                    typeAdValue.updateTypeEditByString(item.getTextContent());
                } else if (item.getNodeName().equals("value")) {
                    typeAdValue.setValue(item.getTextContent());
                } else if (item.getNodeName().equals("close")) {
                    // close="5" stores 5, but close="" or close="x" throws and ends the whole
                    // parse in parseAtts.
                    typeAdValue.setClose(Long.parseLong(item.getTextContent()));
                } else if (item.getNodeName().equals("min")) {
                    typeAdValue.setMin(item.getTextContent());
                } else if (item.getNodeName().equals("max")) {
                    typeAdValue.setMax(item.getTextContent());
                } else if (item.getNodeName().equals("postfix")) {
                    typeAdValue.setPostfix(item.getTextContent());
                } else if (item.getNodeName().equals("depend")) {
                    typeAdValue.setDepend(item.getTextContent());
                } else if (item.getNodeName().equals("root")) {
                    typeAdValue.setRoot(item.getTextContent());
                }
            }
        }
    }

    // разбор группы Option
    private static SelectOption parseOption(Node selectNode) {
        ArrayList<Option> listOptions = new ArrayList<>();
        SelectOption select = new SelectOption();
        // The select element must have a name attribute; otherwise getNamedItem returns null and
        // this call throws.
        select.setName(selectNode.getAttributes().getNamedItem("name").getTextContent());
        Option option;
        NamedNodeMap listAttr;
        Node n;
        NodeList selectNodeList = selectNode.getChildNodes();
        Node nodeOption;

        for (int i = 0; i < selectNodeList.getLength(); i++) {
            nodeOption = selectNodeList.item(i);
            if (nodeOption.getNodeType() == Node.ELEMENT_NODE) {
                option = new Option();
                listAttr = nodeOption.getAttributes();
                // The title defaults to the option's full text, including the text of nested
                // elements, and a title attribute replaces it.
                option.setTitle(nodeOption.getTextContent());
                for (int j = 0; j < listAttr.getLength(); j++) {
                    n = listAttr.item(j);
                    if (n.getNodeName().equals("value")) {
                        option.setValue(n.getTextContent());
                    } else if (n.getNodeName().equals("title")) {
                        option.setTitle(n.getTextContent());
                    }
                }
                // For <option value="1">Car<select name="m">…</select></option>, the children are
                // the text "Car" and the select, so the count is 2 and the select is parsed
                // recursively. If there are several element children, the last one wins.
                if (nodeOption.getChildNodes().getLength() > 1) {
                    NodeList list = nodeOption.getChildNodes();

                    for (int j = 0; j < list.getLength(); j++) {
                        n = list.item(j);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            option.setSubSelectName(n.getAttributes().getNamedItem("name").getTextContent());
                            option.setSubSelect(parseOption(n));
                        }
                    }
                }

                listOptions.add(option);
            }
        }

        select.setListOptions(listOptions);

        return select;
    }

    /**
     * Serialises a node as indented text without an XML declaration; on failure it prints the
     * trace and returns what was written.
     */
    private static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
            te.printStackTrace();
        }
        return sw.toString();
    }
}
