package no.melvevia.git;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.gradle.api.Project;
import org.gradle.api.logging.Logger;

public class GitPropertiesProvider {

  private final static String DIRTY_SUFFIX = "-{dirty}";

  private final Project project;
  private final Logger logger;

  public GitPropertiesProvider(Project project) {
    this.project = project;
    this.logger = project.getLogger();
  }

  public String content() {
    // properties() returns null on failure, so the formatting below then throws and the task
    // fails.
    var gp = properties();
    return """
        # git repository information
        git.repository.name=%s
        git.repository.project.name=%s
        git.repository.connection=%s
        git.repository.url=%s
        git.repository.directory=./%s
        git.repository.commit=%s
        git.repository.describe=%s
        git.repository.version=%s
        """.formatted(
            gp.repositoryName(),
            gp.projectName(),
            gp.connection(),
            gp.url(),
            gp.directory(),
            gp.commit(),
            gp.describe(),
            gp.version()
        );
  }

  public GitProperties properties() {
    try (Repository repo = openRepository()) {

      String gitUrl = getGitUrl(repo);
      String describe = describe(repo);

      return new GitProperties(
          repo.getWorkTree().getName(),
          project.getName(),
          removeCiToken(gitUrl),
          gitToHttpUrl(gitUrl),
          getSubprojectDir(repo, project),
          commitSha(repo),
          describe,
          describeToVersion(describe)
      );
    } catch (Exception e) {
      logger.warn("Failed to assemble git properties", e);
      return null;
    }
  }

  /**
   * Returns git commit-tag name, or a random string if fails.
   */
  public String describe() {
    try (Repository repo = openRepository()) {
      return describe(repo);
    } catch (Exception e) {
      logger.warn("Failed to get git commit-tag");
      // Never blank, so the task's describe input falls back to this string rather than a UUID.
      return "Not a git repository [random:" + UUID.randomUUID() + "]";
    }
  }

  private Repository openRepository() throws IOException {
    // Searches upward from the project directory, so a subproject finds the root repository.
    return new FileRepositoryBuilder()
        .readEnvironment()
        .findGitDir(project.getProjectDir())
        .build();
  }

  // from the git config get the URL of the "origin" remote
  private static String getGitUrl(Repository repo) {
    StoredConfig config = repo.getConfig();
    return config.getString("remote", "origin", "url");
  }

  private static String describe(Repository repo) {
    // ask JGit for git describe output
    // e.g. git describe
    try {

      Git git = new Git(repo);
      String describe = git.describe()
          .setTags(true)
          .setAlways(false)
          .call();
      if (describe == null) {
        return "";
      }

      // check if the repository is dirty
      Status status = git.status().call();

      // The suffix is also what describeToVersion checks to reject a version.
      return (status.isClean()) ? describe : describe + DIRTY_SUFFIX;

    } catch (GitAPIException e) {
      return "";
    }
  }

  private String describeToVersion(String describe) {
    if (describe.endsWith(DIRTY_SUFFIX)) {
      return "";
    }
    // a "-g<sha>" suffix means there are commits after the last tag,
    // so the describe output is not a release version
    if (describe.matches(".*-g[0-9a-f]+$")) {
      return "";
    }
    return describe;
  }

  // get the commit sha
  public String commitSha(Repository repo) {
    try {
      Git git = new Git(repo);
      ObjectId head = repo.resolve("HEAD");
      // Seven hex characters; an empty repository without HEAD gives an empty sha.
      String commitSha = head != null ? head.abbreviate(7).name() : "";

      Status status = git.status().call();

      return (status.isClean()) ? commitSha : commitSha + DIRTY_SUFFIX;
    } catch (Exception e) {
      return "";
    }
  }

  private static String getSubprojectDir(Repository repo, Project project) {
    String topLevel = repo.getWorkTree().getAbsolutePath();
    String currentDir = project.getProjectDir().getAbsolutePath(); // when this is a subproject it is under the root project
    // Example: root /src/app and project /src/app/lib give lib, written as ./lib; the root project
    // gives an empty string.
    return currentDir.replace(topLevel, "").replaceAll("^[\\\\/]+", ""); // Strip leading slashes
  }

  /**
   * Converts a git remote url (ssh or https) to an https url
   * for viewing the project in a browser.
   */
  static String gitToHttpUrl(String gitUrl) {
    if (gitUrl == null || gitUrl.isBlank()) {
      return "";
    }
    return removeCiToken(gitUrl)
        .replaceAll("^git@(.+):", "https://$1/")
        .replaceAll("[.]git$", "");
  }

  private static String removeCiToken(String gitUrl) {
    if (gitUrl == null || gitUrl.isBlank()) {
      return "";
    }
    return gitUrl.replaceAll("(https?://).+@", "$1");
  }


}
