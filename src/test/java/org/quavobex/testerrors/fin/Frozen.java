/*
 * An @Injected final field, which init refuses with "Cannot init field".
 */
package org.quavobex.testerrors.fin;

import org.quavobex.injection.Injectable;
import org.quavobex.injection.Injected;
import org.quavobex.services.Logger;

@Injectable
public class Frozen {
	@Injected
	private final Logger log = null;
}
