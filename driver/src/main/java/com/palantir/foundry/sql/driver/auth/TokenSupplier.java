package com.palantir.foundry.sql.driver.auth;

import java.util.function.Supplier;

import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

/** Called for each request. */
public interface TokenSupplier extends Supplier<AuthHeader> {}
