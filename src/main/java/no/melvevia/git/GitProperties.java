/*
 * Holds the eight values GitPropertiesProvider gathers, which its content() method writes as
 * git.properties lines.
 */
package no.melvevia.git;

public record GitProperties(
    String repositoryName,
    String projectName,
    String connection,
    String url,
    String directory,
    String commit,
    String describe,
    String version
) {

}
