/*
 * Builds the text of an ffmpeg filtergraph from objects. A graph owns chains, each chain holds
 * filters plus input and output labels, and each filter holds its arguments; calling toString on
 * the graph walks down that tree, joining chains with ';', filters with ',' and arguments with
 * ':'. The graph also holds the shared counters: filter labels are numbered "lnk1", "lnk2" and so
 * on as they are first asked for, input files take indexes from 0 in the order newFile is called,
 * and every filter added to any chain advances the filter counter.
 */
package com.albenex.pss.util.ffmpeg;

import com.albenex.pss.util.StringUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class AvUtil {
  public static class AvFilterGraph {
    private List<AvFilterChain> chains = new ArrayList<AvFilterChain>();
    private int nextLinkId = 1;
    private int nextFileId = 0;
    private int nextFilterId = 0;

    /**
     * The chain is registered right away, so it is rendered even if no filter is added to it,
     * unless getOutLink() later removes it.
     */
    public AvFilterChain newChain(AvFilterLink inLink, AvFilterLink... moreInLinks) {
      AvFilterChain chain = new AvFilterChain(this, inLink, moreInLinks);
      chains.add(chain);
      return chain;
    }

    public AvFileInputFile newFile() {
      return new AvFileInputFile(nextFileId++);
    }

    public boolean isEmpty() {
      return chains.isEmpty();
    }

    /**
     * Predicts the instance name of a filter from how many filters all chains have received so
     * far. With two filters already added and lookAhead 0 this gives "Parsed_scale_2" for "scale";
     * lookAhead 1 names the filter added after that one.
     */
    public String getFilterInstanceName(String filterName, int lookAhead) {
      return "Parsed_" + filterName + "_" + (nextFilterId + lookAhead);
    }

    @Override
    public String toString() {
      // An empty graph has no valid text form, so callers check isEmpty first.
      assert !chains.isEmpty();
      return StringUtil.join(chains, ";");
    }

    String createNextLinkName() {
      return "lnk" + (nextLinkId++);
    }
  }

  public static class AvFilterLink {
    public String name;
    public boolean isFileStream;

    private AvFilterLink(String name, boolean isFileStream) {
      this.name = name;
      this.isFileStream = isFileStream;
    }

    @Override
    public String toString() {
      return name;
    }

    /**
     * Input file streams such as "0:v" are referenced bare, while filter output labels need square
     * brackets when a stream is mapped.
     */
    public String toMapName() {
      if (isFileStream) {
        return name;
      } else {
        return '[' + name + ']';
      }
    }
  }

  public static class AvFileInputFile {
    private int fileIndex;

    /**
     * The index is the position of the file among the inputs; newFile hands these out in call
     * order.
     */
    public AvFileInputFile(int fileIndex) {
      this.fileIndex = fileIndex;
    }

    public AvFilterLink getVideo() {
      return new AvFilterLink(fileIndex + ":v", true);
    }

    /**
     * A null stream index selects the first audio stream, so file 1 gives "1:a:0".
     */
    public AvFilterLink getAudio(Integer audioStreamIndex) {
      return new AvFilterLink(fileIndex + ":a:" + (audioStreamIndex == null ? 0 : audioStreamIndex), true);
    }
  }

  /**
   * The chain keeps the graph so it can draw link names from it, count filters on it and remove
   * itself from it.
   */
  public static class AvFilterChain {
    private AvFilterGraph graph;
    private List<AvFilterLink> inLinks = new ArrayList<AvFilterLink>();
    private List<AvFilterLink> outLinks = new ArrayList<AvFilterLink>();
    private List<AvFilter> filters = new ArrayList<AvFilter>();

    public AvFilterChain(AvFilterGraph graph, AvFilterLink inLink, AvFilterLink... moreInLinks) {
      this.graph = graph;
      // A null first input is skipped, which allows a chain that starts with no input label; each
      // extra input must not be null.
      if (inLink != null) {
        addInLink(inLink);
      }
      for (AvFilterLink otherInLink: moreInLinks) {
        addInLink(otherInLink);
      }
    }

    public AvFilterChain add(AvFilter filter) {
      assert filter != null;
      filters.add(filter);
      // Advances the graph-wide counter that getFilterInstanceName reads.
      graph.nextFilterId++;
      return this;
    }

    private AvFilterChain addInLink(AvFilterLink inlink) {
      assert inlink != null;
      inLinks.add(inlink);
      return this;
    }

    /**
     * Labels are created lazily and in order, so asking for index 2 on a chain with no outputs yet
     * creates three labels and returns the third.
     */
    public AvFilterLink getOutLink(int index) {
      while (outLinks.size() <= index) {
        outLinks.add(new AvFilterLink(graph.createNextLinkName(), false));
      }
      return outLinks.get(index);
    }

    public boolean isEmpty() {
      return filters.isEmpty();
    }

    public void clear() {
      filters.clear();
    }

    @Override
    public String toString() {
      // A chain with no filters cannot be rendered; getOutLink() takes such a chain out of the
      // graph.
      assert !filters.isEmpty();
      StringBuilder sb = new StringBuilder();
      sb.append(StringUtil.listC("", "", "[", "]", inLinks));
      sb.append(StringUtil.join(filters, ","));
      sb.append(StringUtil.listC("", "", "[", "]", outLinks));
      return sb.toString();
    }

    /**
     * If the chain holds no filters it drops itself from the graph and returns its first input, so
     * the input passes straight through to whoever uses the result; a filterless chain with no
     * input fails here.
     */
    public AvFilterLink getOutLink() {
      if (filters.isEmpty()) {
        graph.chains.remove(this);
        return inLinks.get(0);
      } else {
        return getOutLink(0);
      }
    }
  }

  /**
   * One filter with its arguments; its own input and output labels are written around the name
   * when it is rendered.
   */
  public static class AvFilter {
    private String name;
    private List<AvFilterArg> args = new ArrayList<AvFilterArg>();
    private List<AvFilterLink> inLinks = new ArrayList<AvFilterLink>();
    private List<AvFilterLink> outLinks = new ArrayList<AvFilterLink>();

    public AvFilter(String name) {
      assert name != null;
      assert name.length() > 0;
      assert isValidName(name): name;
      this.name = name;
    }

    public AvFilter addInLink(AvFilterLink inlink) {
      assert inlink != null;
      inLinks.add(inlink);
      return this;
    }

    /**
     * Positional arguments must come before named ones: adding an unnamed argument asserts that
     * every earlier one is unnamed too.
     */
    public AvFilter addArg(AvFilterArg arg) {
      assert arg != null;
      if (!arg.hasName()) {
        for (AvFilterArg prevArg: args) {
          assert !prevArg.hasName();
        }
      }
      args.add(arg);
      return this;
    }

    public AvFilter addArgs(AvFilterArg... arg) {
      for (AvFilterArg a: arg) {
        addArg(a);
      }
      return this;
    }

    public AvFilter addArg(String unnamedArg) {
      return addArg(new AvFilterArg(unnamedArg));
    }

    public AvFilter addArgs(String... unnamedArgs) {
      for (String unnamedArg: unnamedArgs) {
        addArg(unnamedArg);
      }
      return this;
    }

    public AvFilter addArg(long unnamedArg) {
      return addArg(Long.toString(unnamedArg));
    }

    public AvFilter addArgs(long... unnamedArgs) {
      for (long unnamedArg: unnamedArgs) {
        addArg(unnamedArg);
      }
      return this;
    }

    public static AvFilter resize(Dimension r) {
      // Renders as "scale=640:480" for a 640x480 size.
      return new AvFilter("scale").addArgs(r.width, r.height);
    }

    public static AvFilter pad(Dimension d, Rectangle r) {
      // Arguments are the padded width and height, then the x and y position of the picture inside
      // it.
      return new AvFilter("pad").addArgs(d.width, d.height, r.x, r.y);
    }

    /**
     * Deblock
     */
    public static AvFilter deblock() {
      return new AvFilter("pp").addArg("hb/vb/dr");
    }

    public static AvFilter deinterlace() {
      return new AvFilter("yadif").addArg(new AvFilterArg("deint", "1"));
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(StringUtil.listC("", "", "[", "]", inLinks));
      sb.append(name);
      if (!args.isEmpty()) {
        sb.append('=');
        sb.append(StringUtil.join(args, ":"));
      }
      sb.append(StringUtil.listC("", "", "[", "]", outLinks));
      return sb.toString();
    }
  }

  public static class AvFilterArg {
    private String name;
    private String value;

    public AvFilterArg(String name, String value) {
      assert name != null;
      assert name.length() > 0;
      assert isValidName(name): name;
      assert value != null;
      assert value.length() > 0;
      this.name = name;
      this.value = value;
    }

    public AvFilterArg(String value) {
      assert value != null;
      assert value.length() > 0;
      this.value = value;
    }

    public boolean hasName() {
      return name != null;
    }

    @Override
    public String toString() {
      // The value is escaped in two passes: first quote and colon, then the graph separators,
      // applied to text that has already been escaped once.
      String escapedValue = StringUtil.backslashEscape(value, "':");
      escapedValue = StringUtil.backslashEscape(escapedValue, ";,[]=\n");
      StringBuilder sb = new StringBuilder();
      if (name != null) {
        sb.append(name);
        sb.append('=');
      }
      sb.append(escapedValue);
      return sb.toString();
    }
  }

  /**
   * Names may use ASCII letters, digits, '_' and ':'.
   */
  public static boolean isValidName(String name) {
    return StringUtil.isAlphaNumericAscii(name, new char[] {'_', ':'});
  }
}
