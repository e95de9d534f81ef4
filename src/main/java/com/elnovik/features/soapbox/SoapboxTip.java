package com.elnovik.features.soapbox;

/**
 * A community post whose title starts with "[TIP]" (see SoapboxEntryGsonAdapter); shown as a post without the prefix.
 */
public class SoapboxTip extends SoapboxPost {

	@Override
	public String getTitle() {
		if (title == null) {
			return null;
		}
		// Only the first prefix match is removed, then surrounding whitespace is trimmed.
		return title.replaceFirst(TIP_PREFIX_REGEX, "").trim();
	}
}
