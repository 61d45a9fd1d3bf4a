package org.renvano.grid.kernal.processors.license.ent;

import javax.xml.bind.annotation.XmlRootElement;
import org.renvano.grid.kernal.processors.license.GridLicenseV2Values;

/**
 * License of version 2.0 as JAXB reads it from the {@code <license>} XML of a license file.
 */
@XmlRootElement(name = "license")
public class GridLicenseV2Adapter extends GridLicenseV2Values implements GridLicenseV2 {
}
