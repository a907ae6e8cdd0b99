package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

import java.io.ByteArrayInputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Compiles the XSLT once into Templates and gives each pooled resource its own Transformer.
 */
public class TformPoolEventHandler implements IResourcePoolEvents<TformResource> {
  public static final String INTERPRETED_FACTORY_NAME = "org.apache.xalan.processor.TransformerFactoryImpl";
  public static final String DEFAULT_FACTORY_NAME = "org.apache.xalan.xsltc.trax.SmartTransformerFactoryImpl";
  /**
   * This is the same class as INTERPRETED_FACTORY_NAME, so the incremental attribute also applies
   * to the fallback.
   */
  public static final String SECONDARY_FACTORY_NAME = "org.apache.xalan.processor.TransformerFactoryImpl";
  protected String itsFactoryName;
  protected Templates itsTemplate;

  private static String itsTransformFactory=null;
  /** 
   * Set the fully qualified classname for the factory to use
   * @param factoryName   class to be used or null for default
   */
  public static void setTransformFactory(String factoryName) {
    // Static, so it affects every handler whose init runs afterwards with no name of its own.
    itsTransformFactory = factoryName;
  }
 
  protected TformPoolEventHandler( byte[] xslt, String transformFactoryName ) {
    itsXSLT = xslt;
    itsFactoryName = transformFactoryName;
  }

  protected void init() throws APIException {

    // factory name could be null or blank -- if configuration is not set either
    // so blank out here to simplify following logic...
    //
    if(BaseUtil.isBlank(itsFactoryName))
      itsFactoryName = itsTransformFactory;

    if(BaseUtil.isBlank(itsFactoryName))
      itsFactoryName = DEFAULT_FACTORY_NAME;

    // First try the factory name that has made it here: the one given to the
    // constructor, the statically configured one, or the hard coded default.
    //
    // If that fails, the XSL does not work with the supplied factory or
    // otherwise causes the factory to generate an exception. The initial
    // exception is trapped but not immediately thrown.
    //
    // If the failing factory was not the SECONDARY_FACTORY_NAME, we try
    // recompiling with the SECONDARY_FACTORY_NAME (interpreted, non-compiled).
    //
    // By remembering the initial factory name we can still log the first
    // failure if both operations fail.
    //
    APIException exception = null;
    // The first factory name is kept so both failures can be logged.
    String id = itsFactoryName;
    try {
      itsTemplate = buildTemplate(itsFactoryName);
    } catch( APIException e ) {
      exception = e;
    }
    // Fallback is tried only when the failing factory was not already the secondary one.
    if( exception!=null && !SECONDARY_FACTORY_NAME.equals(itsFactoryName) ) {
      APIException exception2 = null;
      try {
        itsTemplate = buildTemplate(SECONDARY_FACTORY_NAME);
        // The name changes only after the secondary factory succeeds.
        itsFactoryName = SECONDARY_FACTORY_NAME;
      } catch( APIException e2 ) {
        exception2 = e2;
      }

      if(exception2!=null)
        Log.log(ApplicationMessages.XSLT_INIT_FAILED_TRIED_SECONDARY,
                id,exception,
                SECONDARY_FACTORY_NAME,exception2,
                Util.bytesToString(itsXSLT));
      else
        Log.log(ApplicationMessages.XSLT_PRIMARY_INIT_FAILED,
                id,itsFactoryName,exception,
                Util.bytesToString(itsXSLT));
      
      // When both fail, the first exception is thrown and the second is only logged.
      if(exception2!=null)
        throw exception;
    }
    else if( exception!=null ) {
      // When the secondary factory was the first choice, the failure is logged and thrown.
      Log.log(ApplicationMessages.XSLT_INIT_FAILED,id,exception,
              Util.bytesToString(itsXSLT));
      throw exception;
    }
  }

  protected Templates buildTemplate(String factoryName) throws APIException {
  // Parse the XSLT through a SAX source and create a template.
    try {
      TransformerFactory transformerFactory = null;
      // The factory is created by class name; lookup and instantiation errors become APIException
      // below.
      transformerFactory = (TransformerFactory) Class.forName(factoryName).newInstance();
      if ( factoryName.equals(INTERPRETED_FACTORY_NAME) ) { // Takes no effect on other parsers.
        transformerFactory.setAttribute("http://xml.apache.org/xalan/features/incremental", Boolean.TRUE);
      }

      // A Xerces SAX parser is named explicitly rather than left to default lookup.
      XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
      // DTD loading and external entities are switched off, so parsing the XSLT fetches no outside
      // resources.
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false );
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false );  
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false );
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false );

      // The XSLT bytes are parsed anew on each call, including the fallback attempt.
      return transformerFactory.newTemplates( new SAXSource( reader, new InputSource( new ByteArrayInputStream( itsXSLT ) ) ) );
    }
    catch (IllegalArgumentException e) {
      throw new APIException( e, ApplicationMessages.ILLEGAL_ARGUMENT_EX );
    }
    catch( SAXNotRecognizedException e ) {
      throw new APIException( e, ApplicationMessages.SAX_NOT_RECONIZED_EX );
    }
    catch( SAXNotSupportedException e ) {
      throw new APIException( e, ApplicationMessages.SAX_NOT_SUPPORTED_EX );
    }
    catch ( TransformerConfigurationException e ) {
      throw new APIException( e, ApplicationMessages.TRANSFORMER_CONFIG_EX );
    }
    catch( ClassNotFoundException e ) {
      throw new APIException( e, ApplicationMessages.CLASS_NOT_FOUND_EX );
    }
    catch( InstantiationException e ) {
      throw new APIException( e, ApplicationMessages.INSTANTIATION_EX );
    }
    catch( IllegalAccessException e ) {
      throw new APIException( e, ApplicationMessages.ILLEGAL_ACCESS_EX );
    }
    catch( SAXException e ) {
      throw new APIException( e, ApplicationMessages.SAX_EX );
    }
  }

  public static ResourcePool<TformResource> create( byte[] xslt ) throws APIException {
    // A null factory name lets init fall back to the static setting or the default.
    TformPoolEventHandler pool = new TformPoolEventHandler(xslt, null);
    pool.init();
    return pool.getResourcePool();
  }

  public ResourcePool<TformResource> getResourcePool(){ return itsResourcePool; }

  public TformResource create() throws APIException {
    try {
      // One Transformer per resource, since a Transformer is not for concurrent use; the Templates
      // object is shared.
      TformResource r = new TformResource( itsResourcePool, itsTemplate.newTransformer() );
      r.init();
      return r;
    }
    catch ( TransformerConfigurationException e ) {
      throw new APIException( e, ApplicationMessages.TRANSFORMER_CONFIG_EX );
    }
  }

  public void allResourcesAreUnused() {}
  public void allResourcesAreClosed() {}

  // --
  // Member variables.
  // --

  protected byte[] itsXSLT;
  /**
   * Auto-close delay of 60*1000 = 60000 ms.
   */
  protected ResourcePool<TformResource> itsResourcePool = new ResourcePool<TformResource>(this, 60*1000);
}
