/*
 * Takes a snapshot of a JGit commit: its id, author name and email, subject line, footer lines and
 * a formatted commit date. The constructor fills every field once, and the fields are then read
 * only through getters.
 */
package nl.sellavik.models.vcs;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.eclipse.jgit.revwalk.FooterLine;
import org.eclipse.jgit.revwalk.RevCommit;

@Getter
public class CommitLog {
  String id;
  String title;
  List<String> footerLines;
  String authorName;
  String authorEmail;
  String date;

  public CommitLog(RevCommit commit) {
    this.id = commit.getId().getName();
    this.authorName = commit.getAuthorIdent().getName();
    this.authorEmail = commit.getAuthorIdent().getEmailAddress();
    this.title = commit.getShortMessage();
    this.footerLines =
        commit.getFooterLines().stream().map(FooterLine::toString).collect(Collectors.toList());

    // The commit time is in whole epoch seconds and is formatted as RFC 1123 text in the JVM's
    // default zone, so the same commit shows different text on hosts set to different zones.
    DateTimeFormatter formatter = DateTimeFormatter.RFC_1123_DATE_TIME;
    this.date =
        formatter
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochSecond(commit.getCommitTime()));
  }
}
