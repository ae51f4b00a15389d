/*
 * Supplies the auth header sent with each server call.
 */
package com.palantir.foundry.sql.driver.auth;

import java.util.function.Supplier;

import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public interface TokenSupplier extends Supplier<AuthHeader> {}
