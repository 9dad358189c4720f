/*
 * Locates, parses, mirrors and rewrites a decoder made of candy-decoder*.xml files in one folder.
 * listUrls gathers the file URLs, preferring the names in FileList.xml and falling back to a
 * file-system listing. getXmlReader turns each file into an XmlReader chosen by format version.
 * download copies a remote folder into a local one when its FileList.xml checksum differs, and
 * convert re-reads every listed file and writes it again through XmlWriter with groups and
 * parameters sorted.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Files;
import com.weltetia.candy.util.Locale;
import com.weltetia.candy.util.UrlList;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Repräsentiert einen gesamten Decoder als Verzeichnis mit XML-Dateien.
 */

public class DecoderFolder {
  
  private static File getFileListFile(File folder) {
    return new File(folder, "FileList.xml");
  }
  private static URL getFileListURL(URL folderURL) throws CandyException {
    return Files.toURL(folderURL, "FileList.xml");
  }
  
  /**
   * Returns null for files that cannot be read or parsed and for unknown versions, so callers must
   * expect null.
   */
  static XmlReader getXmlReader(URL url) {
    Element root;
    try {
      SAXBuilder builder = new SAXBuilder();
      // keine externen Entitäten oder DTDs nachladen
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document document=builder.build(url);
      root = document.getRootElement();
      //FIXME softError und log
    }
    catch (JDOMException e) {
      e.printStackTrace();
      return null;
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    
    // An explicit version attribute wins, and a non-numeric one leaves 0 and thus null. Without
    // the attribute, top-level group elements mean format 2 and parameter-group elements format 1,
    // so format 3 is only reachable through the attribute.
    int version = 0;
    String versionString = root.getAttributeValue("version");
    if (versionString != null) {
      try {
        version = Integer.parseInt(versionString);
      }
      catch (NumberFormatException e) {}
    }
    else if (!root.getChildren("group").isEmpty()) {
      version = 2;
    }
    else if (!root.getChildren("parameter-group").isEmpty()) {
      version = 1;
    }
    
    switch (version) {
    case 1:
      return new XmlReader1(root);
    case 2:
      return new XmlReader2(root);
    case 3:
      return new XmlReader3(root);
    default :
      return null;
    }
  }

  private static boolean isValidFileName(String fileName) {
    // Only names like "candy-decoder*.xml" count as decoder files, e.g. "candy-decoder-bus.xml",
    // and only plain names, so a file is never read or written outside its folder.
    return fileName.startsWith("candy-decoder") && fileName.endsWith(".xml")
        && new File(fileName).getName().equals(fileName);
  }

  /**
   * Sammelt die URLs aller Decoder-Dateien des Verzeichnisses, zuerst über FileList.xml,
   * sonst über das Dateisystem.
   */
  static UrlList listUrls(URL folderURL) throws CandyException {
    // The FileList.xml pass returns as soon as it yields any URL. If FileList.xml is missing or
    // names no valid file, its CandyException is swallowed and the folder is listed directly
    // instead.
    UrlList urlList = new UrlList();
    try {
      // Version über FileList.xml
      FileList filelist = new FileList(getFileListURL(folderURL));
      for (FileList.Item item : filelist.list()) {
        try {
          String fileName = item.getName();
          if (isValidFileName(fileName)) {
            urlList.add(Files.toURL(folderURL, fileName));
          }
        }
        catch (CandyException e) {
          e.printStackTrace();
          //FIXME softError und log
        }
      }
      if (!urlList.isEmpty()) {
        return urlList;
      }
    }
    catch (CandyException e) {}
    
    try {
      // Version für File-Ressourcen
      File folder = new File(folderURL.toURI());
      File[] files = folder.listFiles();
      // listFiles returns null when the path is not a directory or cannot be listed; that case is
      // treated as an empty folder.
      for (File file : files == null ? new File[0] : files) {
        try {
          String fileName = file.getName();
          if (file.isFile() && isValidFileName(fileName)) {
            urlList.add(Files.toURL(file));
          }
        }
        catch (CandyException e) {
          e.printStackTrace();
        }
      }
    }
    catch (URISyntaxException | IllegalArgumentException e) {

    }
    
    if (urlList.isEmpty()) {
      throw new CandyException("Invalid decoder URL " + folderURL);
    }
    
    return urlList;
    
  }

  private final URL folderURL;
  
  public DecoderFolder(URL folderURL) {
    this.folderURL = folderURL;
  }

  public void convert(File folder) throws CandyException {
    URL fileListUrl = getFileListURL(folderURL);
    // Unlike listUrls, convert needs FileList.xml and fails if it cannot be read. mkdir creates
    // only the last path element, so the parent folder must already exist.
    FileList fileList = new FileList(fileListUrl);
    
    folder.mkdir();
    if (!folder.isDirectory()) {
      throw new CandyException("Invalid folder '" + folder.getPath() + "'");
    }
    
    for (FileList.Item item : fileList.list()) {
      String fileName = item.getName();
      if (isValidFileName(fileName)) {
        XmlReader xmlReader;
        try {
          URL fileUrl = Files.toURL(folderURL, fileName);    
          xmlReader = getXmlReader(fileUrl);
        }
        catch (CandyException e) {
          //FIXME softError und log
          e.printStackTrace();
          continue;
        }        
    
        // The TreeMaps sort groups by mask and parameters by identifier, so the output order is
        // stable; a repeated key within one file keeps only the last entry.
        Map<CanIdentifierMask, Group> groupMap = new TreeMap<CanIdentifierMask, Group>();
        Map<String, Parameter> parameterMap = new TreeMap<String, Parameter>();
        List<ValueReader> valueReaderList = new ArrayList<ValueReader>();
        
        String name = xmlReader == null ? null : xmlReader.getName();
        // Unreadable files and files without a name are not written.
        if (name != null) {
          for (Group group : xmlReader.listGroups()) {
            groupMap.put(group.getCanIdentifierMask(), group);
          }
          
          // Parameters are read for every Locale constant, unlike the Decoder constructor, which
          // receives a chosen set.
          for (Parameter parameter : xmlReader.listParameters(Locale.values())) {
            parameterMap.put(parameter.getIdentifier(), parameter);
          }
          
          for (ValueReader valueReader : xmlReader.listValueReaders(parameterMap)) {
              valueReaderList.add(valueReader);
          }
          
          XmlWriter xmlWriter = new XmlWriter(name);
          xmlWriter.add(groupMap.values().toArray(new Group[0]));
          xmlWriter.add(parameterMap.values().toArray(new Parameter[0]));
          xmlWriter.add(valueReaderList.toArray(new ValueReader[0]));
          try {
            // The output keeps the source file name inside the target folder; a failed write is
            // logged and the next file is still processed.
            xmlWriter.write(new File(folder, fileName));
          }
          catch (CandyException e) {
            //FIXME softError und log
            e.printStackTrace();
          }
        }
      }
    }
  }

  public boolean download(File folder) throws CandyException {
    URL fileListUrl = getFileListURL(folderURL);
    // The remote checksum is computed before anything local is touched, so an unreachable source
    // throws without deleting local files.
    String fileListChecksum = Files.calculateChecksum(fileListUrl);
            
    File fileListFile = getFileListFile(folder);
    // An unreadable local FileList.xml is treated like a changed one and triggers a full download.
    if (fileListFile.isFile()) {
      try {
        String localChecksum = Files.calculateChecksum(fileListFile);
        if (localChecksum.equals(fileListChecksum)) {
          return false;
        }
      }
      catch (CandyException e) {}
    }
    

    folder.mkdir();
    if (!folder.isDirectory()) {
      throw new CandyException("Invalid folder '" + folder.getPath() + "'");
    }
    
    // All plain files are deleted, including the old FileList.xml; subfolders remain.
    for (File file : folder.listFiles()) {
      if (file.isFile()) {
        file.delete();
      }
    }
        
    FileList fileList = new FileList(fileListUrl);
    for (FileList.Item item : fileList.list()) {
      String fileName = item.getName();
      if (isValidFileName(fileName)) {
        URL fileUrl = Files.toURL(folderURL, fileName);
        File targetFile = new File(folder, item.getName());
        Files.copy(fileUrl, targetFile);
      }
    }
    // FileList.xml is copied last. If a copy above throws, no local FileList.xml exists, so the
    // next call finds no matching checksum and downloads again instead of returning false.
    Files.copy(fileListUrl, fileListFile);
    return true;
  }
}
