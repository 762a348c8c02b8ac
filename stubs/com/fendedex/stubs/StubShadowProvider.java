package com.fendedex.stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Part of the stand-ins: Robolectric runs @Resetter methods only through a ShadowProvider, which
 * its annotation processor would generate; this one resets the stand-ins after each test. The
 * shadows themselves are named in robolectric.properties.
 */
public class StubShadowProvider implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		ShadowPaceRecID.reset();
		ShadowPictureCamera.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		// Unlike a provider that Robolectric's annotation processor generates, this names no
		// packages or shadows, adding only the reset.
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
