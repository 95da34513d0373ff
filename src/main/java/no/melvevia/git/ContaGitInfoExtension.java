package no.melvevia.git;

import org.gradle.api.provider.Property;

/**
 * Configuration extension for Git information plugin.
 */
public abstract class ContaGitInfoExtension {

  /**
   * Name under which the plugin registers this extension, so build scripts configure it as
   * contaGitInfo { ... }.
   */
  static final String EXTENSION_NAME = "contaGitInfo";

  /**
   * Whether to generate git.properties file.
   * Defaults to true.
   */
  public abstract Property<Boolean> getEnabled();

  /**
   * Whether to add git.properties to the "processed resources".
   * Defaults to true.
   */
  public abstract Property<Boolean> getAddToResources();

  /**
   * Whether to add git.properties to the "META-INF" directory of the JAR.
   * Defaults to false.
   */
  public abstract Property<Boolean> getAddToMetaInf();

  /**
   * Conventions apply only while nothing is set, so values set in the build script win.
   */
  public ContaGitInfoExtension() {
    getEnabled().convention(true);
    getAddToResources().convention(true);
    getAddToMetaInf().convention(false);
  }

  /**
   * Convenience method for Groovy DSL.
   */
  public void enabled(boolean enabled) {
    getEnabled().set(enabled);
  }

  /**
   * Convenience method for Groovy DSL.
   */
  public void addToResources(boolean value) {
    getAddToResources().set(value);
  }

  /**
   * Convenience method for Groovy DSL.
   */
  public void addToMetaInf(boolean value) {
    getAddToMetaInf().set(value);
  }
}
