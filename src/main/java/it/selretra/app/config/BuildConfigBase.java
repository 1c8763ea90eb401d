package it.selretra.app.config;

/**
 * Base of the build constants; holds nothing of its own.
 */
public class BuildConfigBase {
}
