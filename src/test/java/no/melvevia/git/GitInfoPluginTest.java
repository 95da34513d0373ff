package no.melvevia.git;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.jar.JarFile;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.URIish;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitInfoPluginTest {

  private static final String APPLY = "apply plugin: 'java'\napply plugin: 'no.melvevia.git-info'\n";

  @TempDir
  File tmp;

  /** A repository in tmp/name holding build.gradle, with one commit tagged v1.2.0. */
  private Git repo(String name, String buildScript) throws Exception {
    var dir = new File(tmp, name);
    dir.mkdirs();
    Files.writeString(new File(dir, ".gitignore").toPath(), "build/\n.gradle/\n");
    Files.writeString(new File(dir, "build.gradle").toPath(), buildScript);
    var git = Git.init().setDirectory(dir).call();
    git.add().addFilepattern(".").call();
    git.commit().setMessage("init").call();
    git.tag().setName("v1.2.0").call();
    git.remoteAdd().setName("origin").setUri(new URIish("git@github.com:acme/widget.git")).call();
    return git;
  }

  private static String generate(File dir) throws Exception {
    GradleRun.run(dir, GenerateGitPropertiesTask.TASK_NAME);
    return Files.readString(new File(dir, "build/git-info/git.properties").toPath());
  }

  private static String head(Git git) throws Exception {
    return git.getRepository().resolve("HEAD").abbreviate(7).name();
  }

  @Test
  void writesGitProperties() throws Exception {
    var git = repo("widget", APPLY);
    assertEquals("""
        # git repository information
        git.repository.name=widget
        git.repository.project.name=widget
        git.repository.connection=git@github.com:acme/widget.git
        git.repository.url=https://github.com/acme/widget
        git.repository.directory=./
        git.repository.commit=%s
        git.repository.describe=v1.2.0
        git.repository.version=v1.2.0
        """.formatted(head(git)), generate(git.getRepository().getWorkTree()));
  }

  @Test
  void disabledTaskWritesNoFile() throws Exception {
    var dir = repo("off", APPLY + "contaGitInfo { enabled false }\n").getRepository().getWorkTree();
    GradleRun.run(dir, GenerateGitPropertiesTask.TASK_NAME);
    assertFalse(new File(dir, "build/git-info/git.properties").exists());
  }

  @Test
  void processResourcesFollowsAddToResources() throws Exception {
    for (var on : new boolean[] {true, false}) {
      var dir = repo("res" + on, APPLY + "contaGitInfo { addToResources " + on + " }\n")
          .getRepository().getWorkTree();
      GradleRun.run(dir, "processResources");
      assertEquals(on, new File(dir, "build/resources/main/git.properties").exists());
    }
  }

  @Test
  void jarHoldsMetaInfGitProperties() throws Exception {
    var dir = repo("app", APPLY + "contaGitInfo { addToMetaInf true }\n").getRepository().getWorkTree();
    GradleRun.run(dir, "jar");
    try (var jar = new JarFile(new File(dir, "build/libs/app.jar"))) {
      assertNotNull(jar.getEntry("META-INF/git.properties"));
      assertNotNull(jar.getEntry("git.properties"));
    }
  }

  @Test
  void failsOutsideRepository() throws Exception {
    var dir = new File(tmp, "plain");
    dir.mkdirs();
    Files.writeString(new File(dir, "build.gradle").toPath(), APPLY);
    var task = (GenerateGitPropertiesTask) GradleRun.run(dir).getTasks().getByName(GenerateGitPropertiesTask.TASK_NAME);
    assertTrue(task.getGitDescribe().get().startsWith("Not a git repository [random:"));
    var e = assertThrows(IllegalStateException.class, () -> GradleRun.run(dir, GenerateGitPropertiesTask.TASK_NAME));
    assertEquals("Failed to generate git.properties", e.getCause().getMessage());
  }

  @Test
  void subprojectDirectory() throws Exception {
    var git = repo("root", "");
    var lib = new File(git.getRepository().getWorkTree(), "lib");
    lib.mkdirs();
    Files.writeString(new File(lib, "build.gradle").toPath(), APPLY);
    git.add().addFilepattern("lib").call();
    git.commit().setMessage("lib").call();
    assertTrue(generate(lib).contains("\ngit.repository.directory=./lib\n"));
  }

  @Test
  void commitAfterTagHasNoVersion() throws Exception {
    var git = repo("later", APPLY);
    git.commit().setAllowEmpty(true).setMessage("more").call();
    var text = generate(git.getRepository().getWorkTree());
    assertTrue(text.contains("\ngit.repository.describe=v1.2.0-1-g" + head(git) + "\n"), text);
    assertTrue(text.endsWith("\ngit.repository.version=\n"), text);
  }

  @Test
  void uncommittedChangeIsDirty() throws Exception {
    var git = repo("dirty", APPLY);
    var dir = git.getRepository().getWorkTree();
    Files.writeString(new File(dir, "build.gradle").toPath(), APPLY + "\n");
    var text = generate(dir);
    assertTrue(text.contains("\ngit.repository.commit=" + head(git) + "-{dirty}\n"), text);
    assertTrue(text.contains("\ngit.repository.describe=v1.2.0-{dirty}\n"), text);
    assertTrue(text.endsWith("\ngit.repository.version=\n"), text);
  }

  @Test
  void ciTokenIsRemoved() throws Exception {
    var git = repo("ci", APPLY);
    var config = git.getRepository().getConfig();
    config.setString("remote", "origin", "url", "https://gitlab-ci-token:secret@gitlab.example.com/acme/widget.git");
    config.save();
    var text = generate(git.getRepository().getWorkTree());
    assertTrue(text.contains("\ngit.repository.connection=https://gitlab.example.com/acme/widget.git\n"), text);
    assertTrue(text.contains("\ngit.repository.url=https://gitlab.example.com/acme/widget\n"), text);
  }

  @Test
  void untaggedRepositoryHasFreshDescribeInput() throws Exception {
    var git = repo("untagged", APPLY);
    git.tagDelete().setTags("v1.2.0").call();
    var dir = git.getRepository().getWorkTree();
    var text = generate(dir);
    assertTrue(text.endsWith("\ngit.repository.describe=\ngit.repository.version=\n"), text);
    var task = (GenerateGitPropertiesTask) GradleRun.run(dir).getTasks().getByName(GenerateGitPropertiesTask.TASK_NAME);
    var first = task.getGitDescribe().get();
    UUID.fromString(first);
    assertNotEquals(first, task.getGitDescribe().get());
  }
}
