/*
 * Builds a SoundDevice from a UPnP device description, either from a control-point device record
 * (fromCpDevice) or from raw description XML (fromXml). Both methods parse the XML with a DOM
 * builder, wrap the result in an XmlNode tree and read fields from root/device. Only a deviceType
 * equal to the UmiSystem URN fills the model, firmware, MAC, wk, wol, feature, featureApi and
 * serial fields. Exceptions from parsing are printed and swallowed, so a caller gets a partly
 * filled object instead of an exception.
 */
package com.mi.umi.controlpoint.utils;

import com.mi.umi.controlpoint.data.aidl.SoundDevice;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solnonix.net.controlpoint.CpAttribute;
import org.solnonix.net.controlpoint.CpDevice;
import org.w3c.dom.Document;

public class DeviceParser {
    /**
     * Returns null only for a null device. Name, UDN, description URL and IP come from the
     * record's attributes. The DeviceXml attribute, when present, adds the Playlist flag and the
     * UmiSystem fields.
     */
    public static SoundDevice fromCpDevice(CpDevice device) {
        if (null == device)
            return null;

        SoundDevice soundDevice = new SoundDevice();

        CpAttribute attr = device.getAttribute("Upnp.Location");
        soundDevice.name = device.getAttribute("Upnp.FriendlyName").getValue();
        soundDevice.udn = device.getUdn();
        soundDevice.descriptionUrl = attr.getValue();
        soundDevice.ip = DensityUtils.parseLocation(soundDevice.descriptionUrl);

        attr = device.getAttribute("Upnp.DeviceXml");

        if (null != attr) {
            String devXmlStr = attr.getValue();

            if (null != devXmlStr) {
                // A speaker that offers the Playlist service keeps its channels itself.
                soundDevice.newProtocol = devXmlStr.contains("urn:xiaomi-com:service:Playlist:1");
                // The flag comes from a plain substring test on the raw text before parsing, so it
                // is kept even when parsing below fails.
                try {
                    // getBytes encodes the string with the platform default charset to feed the
                    // byte-stream parser.
                    ByteArrayInputStream in = new ByteArrayInputStream(devXmlStr.getBytes());
                    DocumentBuilderFactory factory = DocumentBuilderFactory
                            .newInstance();

                    try {
                        // Turns off resolving external general and parameter entities. If the
                        // first call is rejected, the second is not attempted and parsing
                        // continues with the factory's defaults.
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        // the platform parser may not support these features
                    }

                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.parse(in);
                    // XmlNode.parse places the document element under a synthetic empty root, so
                    // the UPnP <root> element is reached as root.getChild("root").
                    XmlNode root = XmlNode.parse(document);
                    XmlNode deviceNode;

                    if (root != null && null != (deviceNode = root.getChild("root"))
                            && null != (deviceNode = deviceNode.getChild("device"))) {
                        // getChild returns an empty node when the element is absent, so a missing
                        // deviceType yields "" instead of throwing, and the equals test simply
                        // fails.
                        String node_text = deviceNode.getChild("deviceType").getText();

                        if (null != node_text && "urn:schemas-upnp-org:device:UmiSystem:1".equals(node_text)) {
                            String modelName = deviceNode.getChild("modelName").getText();
                            String productType = deviceNode.getChild("productType").getText();
                            String appVersion = deviceNode.getChild("softwareVersion").getText();

                            // Example: productType "TV" gives tv. A missing productType ("") with
                            // modelName "T6" also gives tv. productType "Speaker", or an empty
                            // productType with any other model, gives sound.
                            if ("TV".equals(productType) || (
                                    ((null == productType || productType.isEmpty()) && "T6".equals(modelName)))) {
                                soundDevice.deviceType = "tv";
                            } else {
                                soundDevice.deviceType = "sound";
                            }

                            soundDevice.model = modelName;
                            soundDevice.firmwareVersion = appVersion;
                            soundDevice.mac = deviceNode.getChild("mac").getText();        // mac address
                            soundDevice.wk = deviceNode.getChild("wk").getText();
                            soundDevice.wol = deviceNode.getChild("wol").getText();
                            node_text = deviceNode.getChild("feature").getText();

                            if (null != node_text && !node_text.equals("")) {
                                // Strips every "0x" occurrence, then parses base 16, so "0x1F"
                                // becomes "1F" and features = 31. Non-hex text or values above
                                // 7FFFFFFF throw, are printed, and leave features as it was.
                                node_text = node_text.replace("0x", "");

                                try {
                                    soundDevice.features = Integer.parseInt(node_text, 16);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            node_text = deviceNode.getChild("featureApi").getText();

                            if (null != node_text && !node_text.equals("")) {
                                try {
                                    // Decimal parse: "3" gives 3. A non-number is printed and
                                    // leaves featureApi unchanged.
                                    soundDevice.featureApi = Integer.parseInt(node_text);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            node_text = deviceNode.getChild("serialNumber").getText();

                            if (null != node_text && !node_text.equals("")) {
                                // split drops trailing empty pieces. "AB12" and "AB12/" both keep
                                // AB12, "SN/AB12" keeps the part after the slash, and three or
                                // more pieces leave serialNumber unset.
                                String[] array = node_text.split("/");

                                if (null != array) {
                                    if (1 == array.length) {
                                        soundDevice.serialNumber = array[0];
                                    } else if (2 == array.length) {
                                        soundDevice.serialNumber = array[1];
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception from parsing or reading lands here. Fields already filled stay
                    // set and the device is still returned.
                    e.printStackTrace();
                }
            }
        }

        return soundDevice;
    }

    /**
     * Unlike fromCpDevice, name and UDN are read from the XML itself. A null string returns null,
     * while XML that fails to parse returns an empty SoundDevice.
     */
    public static SoundDevice fromXml(String xml) {
        if (null == xml)
            return null;

        SoundDevice device = new SoundDevice();

        try {
            ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();

            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the platform parser may not support these features
            }

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(in);
            String node_text;
            XmlNode root = XmlNode.parse(document);
            XmlNode deviceNode;

            if (root != null && null != (deviceNode = root.getChild("root"))
                    && null != (deviceNode = deviceNode.getChild("device"))) {
                device.name = deviceNode.getChild("friendlyName").getText();
                node_text = deviceNode.getChild("UDN").getText();

                if (null != node_text) {
                    // Drops the first five characters, the length of "uuid:", so "uuid:1234-ab"
                    // gives "1234-ab". The prefix is not checked. Text shorter than five
                    // characters, including "" for a missing UDN, throws and jumps to the outer
                    // catch with all later fields unset.
                    device.udn = node_text.substring("uuid:".length());
                }

                node_text = deviceNode.getChild("deviceType").getText();

                // From here on the field rules match fromCpDevice. The two copies are separate, so
                // an edit to one does not reach the other.
                if (null != node_text && "urn:schemas-upnp-org:device:UmiSystem:1".equals(node_text)) {
                    String modelName = deviceNode.getChild("modelName").getText();
                    String productType = deviceNode.getChild("productType").getText();
                    String appVersion = deviceNode.getChild("softwareVersion").getText();

                    if ("TV".equals(productType) || (
                            ((null == productType || productType.isEmpty()) && "T6".equals(modelName)))) {
                        device.deviceType = "tv";
                    } else {
                        device.deviceType = "sound";
                    }

                    device.model = modelName;
                    device.firmwareVersion = appVersion;
                    device.mac = deviceNode.getChild("mac").getText();        // mac address
                    device.wk = deviceNode.getChild("wk").getText();
                    device.wol = deviceNode.getChild("wol").getText();
                    node_text = deviceNode.getChild("feature").getText();

                    if (null != node_text && !node_text.equals("")) {
                        node_text = node_text.replace("0x", "");

                        try {
                            device.features = Integer.parseInt(node_text, 16);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    node_text = deviceNode.getChild("featureApi").getText();

                    if (null != node_text && !node_text.equals("")) {
                        try {
                            device.featureApi = Integer.parseInt(node_text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    node_text = deviceNode.getChild("serialNumber").getText();

                    if (null != node_text && !node_text.equals("")) {
                        String[] array = node_text.split("/");

                        if (null != array) {
                            if (1 == array.length) {
                                device.serialNumber = array[0];
                            } else if (2 == array.length) {
                                device.serialNumber = array[1];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The caller gets the device as filled so far; nothing beyond the printed trace
            // reports the failure.
            e.printStackTrace();
        }

        return device;
    }
}
