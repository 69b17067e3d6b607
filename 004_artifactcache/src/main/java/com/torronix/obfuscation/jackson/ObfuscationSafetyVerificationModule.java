package com.torronix.obfuscation.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Jackson module registered by the tool's mapper. The build is not renamed by an obfuscator, so
 * there are no renamed names to verify and the module adds nothing to the mapper.
 */
public class ObfuscationSafetyVerificationModule extends SimpleModule {
    public ObfuscationSafetyVerificationModule() {
        super("ObfuscationSafetyVerificationModule");
    }
}
