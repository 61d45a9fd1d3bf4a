package org.renvano.grid.kernal.processors.license;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * License of version 2.0 as JAXB reads it from the {@code <license>} XML of a license file.
 */
@XmlRootElement(name = "license")
public class GridLicenseV2Adapter extends GridLicenseV2Values {
}
