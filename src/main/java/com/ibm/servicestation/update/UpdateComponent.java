package com.ibm.servicestation.update;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.detail.ComponentDetail;
import com.ibm.servicestation.update.detail.FileComponentDetail;
import com.ibm.servicestation.update.detail.SSComponentDetail;
import com.ibm.servicestation.updatebase.ReadmeGroupDetail;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Orders and downloads the component update (SScomponents.xml) and reads it into an
 * SSComponentDetail. The component update lists, for each appliance component (TADDM, WebSphere
 * Liberty, SMCLI, XCLI, DB2, README), the version on offer and the files and commands that install
 * it.
 * <p>
 * Layout of SScomponents.xml: the root element {@code <SScomponents>} holds the child elements
 * {@code <date>}, {@code <vrm>}, {@code <licenseVRM>} and one {@code <component>} per component.
 * A component holds the text elements {@code <name>}, {@code <productName>}, {@code <version>},
 * {@code <updateId>}, {@code <updateId2>}, {@code <minAppVersion>},
 * {@code <minAppInteroperateVersion>}, {@code <appliesToVersionPrefix>},
 * {@code <installSuccessString>}, any number of {@code <file>} elements (children {@code <id>},
 * {@code <name>} and any number of {@code <cmd>}) and any number of readme {@code <group>} elements
 * (children {@code <heading>}, {@code <date>} and any number of {@code <enhancement>}). Only direct
 * children are read, so the {@code <name>} of a file is never taken for the component name, nor the
 * {@code <date>} of a group for the date of the root.
 */
public class UpdateComponent {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	static final String SLASH = System.getProperty("file.separator");

	/** Name of the component list in the component update. */
	static final String COMPONENTS_FILE_NAME = "SScomponents.xml";

	/**
	 * Returns the folder the component update is downloaded to. The folder is left in place after
	 * the component list was read: it also holds the license files of the update, which the readme
	 * shows from there.
	 *
	 * @return the path of the download folder of the component update
	 */
	public static String getTargetDownloadDirectory() {
		return UpdateHelpers.getDownloadPath() + SLASH + "COMP";
	}

	/**
	 * Orders the component update, downloads it (DDPS first, then once more over HTTPS) and reads
	 * its SScomponents.xml.
	 *
	 * @return the component information, or null when there is no component update or its package
	 *         holds no SScomponents.xml
	 * @throws Exception when ordering (other than "not found"), downloading, extracting or parsing
	 *         fails
	 */
	public SSComponentDetail getComponentInformation() throws Exception {
		UpdateOrderContext uoc = new UpdateOrderContext();
		UpdateOrderContext uoc2 = null;
		File targetDownloadDirectory = new File(getTargetDownloadDirectory());

		logger.debug("getComponentInformation()", this);

		try {
			// Get the update order details.
			buildUOC(uoc, Transport.DDPS);
			if (!orderTheUpdate(uoc)) {
				logger.debug("Component update not found", this);
				return null;
			}

			// Download the component update. Try the default DDPS transport first,
			// then once more using HTTPS if that download fails.
			FileHelper.remove(targetDownloadDirectory);
			uoc.setDownloadPathname(targetDownloadDirectory);
			try {
				uoc.downloadUpdates();
				logger.debug("Download " + uoc.getUpdateIds()[0] + " successful 1st attempt", this);
			} catch (Exception e) {
				logger.debug("Download " + uoc.getUpdateIds()[0] + " failed 1st attempt\n" + e, this);

				// Try again with HTTPS. Any failure here is thrown to the caller.
				uoc2 = new UpdateOrderContext();
				buildUOC(uoc2, Transport.HTTPS);
				if (!orderTheUpdate(uoc2)) {
					logger.debug("Component update not found on 2nd attempt", this);
					return null;
				}
				uoc2.setDownloadPathname(targetDownloadDirectory);
				try {
					uoc2.downloadUpdates();
					logger.debug("Download " + uoc2.getUpdateIds()[0] + " successful 2nd attempt", this);
				} catch (ECCException e1) {
					logger.debug("Download " + uoc2.getUpdateIds()[0] + " failed 2nd attempt\n" + e1, this);
					FileHelper.remove(targetDownloadDirectory);
					throw e1;
				}
			}
		} finally {
			UpdateHelpers.closeUOC(uoc);
			if (uoc2 != null) {
				UpdateHelpers.closeUOC(uoc2);
			}
		}

		// The package is either SScomponents.xml itself or a zip holding it.
		File componentsFile = findComponentsFile(targetDownloadDirectory);
		if (componentsFile == null) {
			logger.warn("No " + COMPONENTS_FILE_NAME + " in the component update.");
			return null;
		}

		SSComponentDetail sscd = readComponentsFile(componentsFile);
		logger.debug(sscd.dumpContents(), this);
		return sscd;
	}

	/**
	 * Builds the UpdateOrderContext object for ordering the component update.
	 * @param uoc (UpdateOrderContext)
	 * @param transport (Transport) the download transport
	 */
	private void buildUOC(UpdateOrderContext uoc, Transport transport) {

		String updateId = "ptf/" + UpdateHelpers.COMPONENT_UPDATE;
		Identity subject = new Identity();
		subject.setProduct(UpdateHelpers.PRODUCT);
		String updateIds[] = new String[]{ updateId };
		uoc.setUpdateIds(updateIds);
		uoc.setIncludeData(true);
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setIncludeSupersedes(false);
		uoc.setSubject(subject);
		UpdateHelpers.setSubmitter(uoc, false);
		UpdateHelpers.setDownloadTransport(uoc, transport);
	}

	/**
	 * Order the update so that we have UpdateOrderContext object.
	 *
	 * @param uoc UpdateOrderContext
	 * @throws Exception for conditions other than not found
	 * @return boolean (boolean)
	 * 		true indicates that the orderUpdates() succeeded and the update has packages
	 * 		false indicates that the orderUpdates() returned no update
	 */
	private boolean orderTheUpdate(UpdateOrderContext uoc) throws Exception {
		try {
			uoc.orderUpdates();
			logger.debug("Order update successful: " + uoc.getUpdateIds()[0], this);
		} catch (ECCException e) {
			logger.warn("Order update failed: " + uoc.getUpdateIds()[0], this);
			if ( UpdateHelpers.productNotFound(e) ) {
				return false;
			}
			else if ( UpdateHelpers.updateNotFound(e) ) {
				return false;
			}
			else {
				throw e;
			}
		}
		UpdateIdExpansionDetail[] details = uoc.getUpdateIdExpansionDetail();
		if (null == details || details.length == 0) {
			logger.warn("No updates found", this);
			return false;
		}
		if (null != details[0].getError()) {
			logger.warn("Update in error: " + details[0].getError(), this);
			return false;
		}
		if (null == uoc.getUpdatePackages() || uoc.getUpdatePackages().length == 0) {
			logger.warn("No package in update " + details[0].getUpdateId(), this);
			return false;
		}
		return true;
	}

	/**
	 * Finds SScomponents.xml in the download folder. Every zip there is extracted into the folder
	 * first.
	 *
	 * @param dir the download folder
	 * @return the file, or null when the folder holds none
	 * @throws Exception when a zip cannot be extracted
	 */
	private File findComponentsFile(File dir) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().toLowerCase().endsWith(".zip")) {
				logger.debug("Component update zip file will be extracted:\n" +
							 "    Source: \"" + f.getPath() + "\"\n" +
							 "    Target: \"" + dir.getPath() + "\"", this);
				UpdateHelpers.unzip(f, dir);
			}
		}
		files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().equalsIgnoreCase(COMPONENTS_FILE_NAME)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Reads a component list into an SSComponentDetail. External entities and DTDs are not
	 * resolved.
	 *
	 * @param file the SScomponents.xml file
	 * @return the component information
	 * @throws Exception when the file cannot be parsed or its root is not &lt;SScomponents&gt;
	 */
	private SSComponentDetail readComponentsFile(File file) throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// Do not resolve external entities or DTDs
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException pce) {
			// parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(file);

		Element root = doc.getDocumentElement();
		if (!SSComponentDetail.RootTag.equals(root.getTagName())) {
			logger.error("Unexpected root element <" + root.getTagName() + "> in " + file);
			throw new UpdateException(UpdateException.UNEXPECTED_ERROR,
					new Exception("Root element of " + file + " is not <" + SSComponentDetail.RootTag + ">"));
		}

		SSComponentDetail sscd = new SSComponentDetail();
		sscd.setDate(getChildText(root, SSComponentDetail.DateTag));
		sscd.setVRM(getChildText(root, SSComponentDetail.VRMTag));
		sscd.setLicenseVRM(getChildText(root, SSComponentDetail.LicenseTag));

		List<ComponentDetail> components = new ArrayList<ComponentDetail>();
		for (Element c : getChildElements(root, ComponentDetail.ComponentTag)) {
			components.add(readComponent(c));
		}
		sscd.setComponents(components);

		return sscd;
	}

	/**
	 * Reads one &lt;component&gt; element.
	 */
	private ComponentDetail readComponent(Element c) {
		ComponentDetail cd = new ComponentDetail();
		cd.setName(getChildText(c, ComponentDetail.NameTag));
		cd.setProductName(getChildText(c, ComponentDetail.ProductNameTag));
		cd.setVersion(getChildText(c, ComponentDetail.VersionTag));
		cd.setUpdateId(getChildText(c, ComponentDetail.UpdateIdTag));
		cd.setUpdateId2(getChildText(c, ComponentDetail.UpdateId2Tag));
		cd.setMinAppVersion(getChildText(c, ComponentDetail.MinAppVersionTag));
		cd.setMinAppInteroperateVersion(getChildText(c, ComponentDetail.MinAppInteroperateVersionTag));
		cd.setAppliesToVersionPrefix(getChildText(c, ComponentDetail.AppliesToVersionPrefixTag));
		cd.setInstallSuccessString(getChildText(c, ComponentDetail.InstallSuccessStringTag));

		List<FileComponentDetail> files = new ArrayList<FileComponentDetail>();
		for (Element f : getChildElements(c, ComponentDetail.FileTag)) {
			FileComponentDetail fcd = new FileComponentDetail();
			fcd.setId(getChildText(f, ComponentDetail.FileIdTag));
			fcd.setName(getChildText(f, ComponentDetail.FileNameTag));
			List<Element> cmds = getChildElements(f, ComponentDetail.CmdTag);
			if (!cmds.isEmpty()) {
				ArrayList<String> cmdList = new ArrayList<String>();
				for (Element cmd : cmds) {
					cmdList.add(cmd.getTextContent().trim());
				}
				fcd.setCmdList(cmdList);
			}
			files.add(fcd);
		}
		cd.setFiles(files);

		List<ReadmeGroupDetail> groups = new ArrayList<ReadmeGroupDetail>();
		for (Element g : getChildElements(c, ComponentDetail.GroupTag)) {
			ReadmeGroupDetail rgd = new ReadmeGroupDetail();
			rgd.setHeading(getChildText(g, ComponentDetail.HeadingTag));
			rgd.setDate(getChildText(g, ComponentDetail.DateTag));
			List<String> enhancements = new ArrayList<String>();
			for (Element e : getChildElements(g, ComponentDetail.EnhancementsTag)) {
				enhancements.add(e.getTextContent().trim());
			}
			rgd.setEnhancements(enhancements);
			groups.add(rgd);
		}
		cd.setReadmeGroups(groups);

		return cd;
	}

	/**
	 * Returns the direct child elements of parent with the given tag name, in document order.
	 */
	private static List<Element> getChildElements(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(((Element) n).getTagName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/**
	 * Returns the trimmed text of the first direct child element of parent with the given tag
	 * name, or null when there is none.
	 */
	private static String getChildText(Element parent, String tag) {
		List<Element> children = getChildElements(parent, tag);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0).getTextContent().trim();
	}
}
