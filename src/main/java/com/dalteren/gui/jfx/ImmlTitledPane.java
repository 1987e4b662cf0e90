package com.dalteren.gui.jfx;

import com.dalteren.intermapper.text.ImmlToHtmlTableConverter;
import com.dalteren.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Applies the imm look and feel to TitledPane.  This is done by using an
 *  external css file to style the additional items that make up an
 * imm dlg/panel's title header. The additional items include a status label,
 * a status image and a title label shown in the 
 * TitledPane's header.  
 * <br/>
 * The image and status label will be located on the same line as the arrow 
 * image is displayed.
 * <br/>
 * This uses the bundled jfx css file and can be used simply as:
 * <br/>new ImmlTitledPane(contentNode, "Status: ", null, "title", false); 
 *  <br/>
 *  <br/>To use another css file, create a separate css file with the basic 
 * structure of the default css file and set it with setCSSStyleUrl.
 * 
 * <br/>
 *
 */
public class ImmlTitledPane extends TitledPane {

  //status strings that are checked against in the image status map
  static final String STATUS_OK = "ok";
  /**
   * setStatusImage lower-cases the status before looking it up, so these keys must stay lower
   * case.
   */
  static final String STATUS_UP = "up";
  static final String STATUS_WARN = "warn";
  static final String STATUS_WARNING = "warning";
  static final String STATUS_ALARM = "alaram";
  static final String STATUS_CRITICAL = "critical";
  static final String STATUS_DOWN = "down";

  private Label headStausLabel = null; // status:
  private Label headRightLabel = null; // title: ie SNMP
  private ImageView imageView = null; // status image

  private boolean bArrowOnRight = false; // did already set arrow ?

  static double HEAD_HEIGHT = 16.0; // default height of the header

  //************************************************************************
  // The following are used to determine what file to use as the css style
  //  layout for this 
  //************************************************************************

  //Set to the default name of the base css style file
  private static String BASE_CSS_FILE = "com/dalteren/resource/imml_titledpane.css";

  // this will the actual url to the base css style sheet
  private static URL cssStyleUrl = null;

  // hashmap of status to images. 
  // String status: ie. STATUS_OK
  // String file root name: full path to the item..
  // Image image: 
  // The above items can be mixed in the hashmap.  They will be evaluated
  // and switched / or not used depending on what each contains...
  private static Map<String, Object> statusImageMap = new HashMap<String, Object>();
  static {
    // in our case all of the images are 12x12
    // if the size differ the the height and width need to be set correctly
    statusImageMap.put(STATUS_OK, "com/dalteren/resource/status_okay_12.png");
    statusImageMap.put(STATUS_UP, "com/dalteren/resource/status_okay_12.png");
    statusImageMap.put(STATUS_WARN, "com/dalteren/resource/status_warning_12.png");
    statusImageMap.put(STATUS_WARNING, "com/dalteren/resource/status_warning_12.png");
    statusImageMap.put(STATUS_ALARM, "com/dalteren/resource/status_alarm_12.png");
    statusImageMap.put(STATUS_CRITICAL, "com/dalteren/resource/status_critical_12.png");
    statusImageMap.put(STATUS_DOWN, "com/dalteren/resource/status_down_12.png");
  }

  //**************************************************************************
  //  Constructors
  //**************************************************************************
  public ImmlTitledPane(Node contentNode, String statusStr, String statusColor,
      String titleText, boolean bSetArrowAtRight) {
    // The header is drawn by the graphic set below, so the pane's own text stays empty.
    super("", contentNode);

    //if we haven't set the styles yet, set them now
    if (cssStyleUrl == null) {
      // cssStyleUrl is static, so the lookup runs only while it is null. A URL set earlier through
      // setCSSStyleUrl is kept.
      setCSSStyleFile(BASE_CSS_FILE);
    }
    // If no stylesheet was found, the pane gets neither the sheet nor the "immtitledpane" class.
    if (cssStyleUrl != null) {
      getStylesheets().add(cssStyleUrl.toExternalForm());
      getStyleClass().add("immtitledpane");
    }

    //If the titletext is null use the status text
    if (titleText == null || titleText.isEmpty()) {
      // With no title, the status text becomes the title and the status is cleared. No status
      // label is then made, and the image falls back to STATUS_OK.
      titleText = statusStr;
      statusStr = "";// don't reuse the status
    }

    headRightLabel = new Label(titleText);
    headRightLabel.setPrefHeight(HEAD_HEIGHT - 2);
    headRightLabel.getStyleClass().add("headRightLabel");

    setAnimated(false);

    //if a status is given then display it.
    //by using a label we can change the color to red or green or ect
    if (statusStr != null && !statusStr.isEmpty()) {
      headStausLabel = new Label(statusStr);
      headStausLabel.getStyleClass().add("headStausLabel");

      //Now get the labels preferd height and if it is less then the HEAD_HEIGHT
      // then use the HEAD_HEIGHT else use the preferd size.
      // if it is to large then we need to stretch the header height and that 
      // should be taken care of in the subclass
      double riteHeight = headRightLabel.getPrefHeight();
      // Clamps the status label height. With HEAD_HEIGHT 16, any preferred height above 14 or
      // below 8 becomes 14.
      if (riteHeight > HEAD_HEIGHT - 2) {
        riteHeight = HEAD_HEIGHT - 2;
      }
      else if (riteHeight < HEAD_HEIGHT / 2) {
        riteHeight = HEAD_HEIGHT - 2;
      }
      headStausLabel.setPrefHeight(riteHeight);
      headStausLabel.setStyle("-fx-background-color:  transparent;");

      if (statusColor != null && !statusColor.isEmpty()) {
        // if the color passed in then set the color to that color string
        // in the  form of "#" + RR + GG + BB  
        headStausLabel.setStyle("-fx-text-fill: " + statusColor + ";");
      }
    }

    //If statusStr was empty then set status to OK... So there is always an image
    //The status label will only be not null if a status was set above
    if (statusStr != null && !statusStr.isEmpty()) {
      // On its first success setStatusImage creates imageView. If no image is found it stays null,
      // and that picks which header layout is built below.
      setStatusImage(statusStr);
    }
    else {
      setStatusImage(STATUS_OK);
    }

    HBox headBox = null;
    //Build the Headers content/display
    if (headStausLabel != null && imageView != null) {
      headBox = new HBox(1, imageView, headStausLabel, headRightLabel);
    }
    else if (headStausLabel != null && imageView == null) {
      headBox = new HBox(1, headStausLabel, headRightLabel);
    }
    else if (headStausLabel == null && imageView != null) {
      // With an image but no status text, an empty 3-pixel label pads the image off the edge.
      // headStausLabel is then non-null, so setTitleInfo can fill in text later.
      headStausLabel = new Label("");
      headStausLabel.setPrefWidth(3);
      headBox = new HBox(1, headStausLabel, imageView, headRightLabel);
    }
    else {
      headBox = new HBox(1, headRightLabel);
    }

    if (headBox != null) {
      headBox.setAlignment(Pos.CENTER);
      headBox.getStyleClass().add("header");
      headBox.setPrefHeight(HEAD_HEIGHT); // is the the height of the tall object
      // in the header or hbox.  This makes the bg of the head go to the full tall
      setGraphic(headBox);// use label as display of data
    }

    //If we needed to put the arrow image at the right then call the runnable
    //We need to call this after a render because the arrow image will not be around initially.
    if (bSetArrowAtRight)
      Platform.runLater(new SetArrowAtRightTask(this));
  }

  // Return what we think the height should be - else the height may be shown wrong
  public double getHeaderHeight() {
    // Never returns less than HEAD_HEIGHT. Label heights are 0 until the first layout pass.
    double dbMax = HEAD_HEIGHT;
    if (headStausLabel != null) {
      if (dbMax < headStausLabel.getHeight())
        dbMax = headStausLabel.getHeight();
    }
    if (headRightLabel != null) {
      if (dbMax < headRightLabel.getHeight())
        dbMax = headRightLabel.getHeight();
    }
    return dbMax;
  }

  /**
   * Values below 8 are ignored. The value is static and read at construction and on each image
   * load, so it affects all later panes and images.
   */
  public static void setHeaderHeight(double headerHeight) {
    if (headerHeight >= 8)
      HEAD_HEIGHT = headerHeight;
  }

  /**
   * The stored name is replaced by any non-empty argument. A null or empty argument just reloads
   * the current base file. cssStyleUrl keeps its old value when neither lookup finds
   * the file.
   */
  public static void setCSSStyleFile(String csStyleFile) {
    //if not null and not empty, set the base css file name
    if (csStyleFile != null && !csStyleFile.isEmpty())
      BASE_CSS_FILE = csStyleFile;
    //If not null or empty the load it.
    if (BASE_CSS_FILE != null && !BASE_CSS_FILE.isEmpty()) {
      // A name without a leading "/" resolves against this class's package. The retry with "/"
      // resolves from the classpath root.
      URL url = ImmlTitledPane.class.getResource(BASE_CSS_FILE);
      // The previous did not find it. try again with a leading "/"
      if (url == null) {
        url = ImmlTitledPane.class.getResource("/" + BASE_CSS_FILE);
      }
      if (url != null)
        cssStyleUrl = url;
    }
  }

  // Set URL to file for the css layout.  This will override the setCSSStyleFile file if this
  // call is made after the setCSSStyleFile is called with a new file name 
  public static void setCSSStyleUrl(URL cssUrl) {
    // Passing null makes the next constructed pane look up BASE_CSS_FILE again.
    cssStyleUrl = cssUrl;
  }

  /**
   * Set the arrow image at the right side... Not left.
   * If the arrow is not available yet, this retries later on the FX thread.
   */
  public void setArrowAtRight() {
    // The ".arrow" node exists only once the skin has been built, so before that the lookup
    // returns null and this call schedules itself again. The arrow sits at pane width minus two
    // arrow widths: width 300 and arrow 10 give x = 280. The header shifts left by one arrow
    // width.
    if (!bArrowOnRight) {
      Pane arrow = (Pane) lookup(".arrow");
      if (arrow != null) {
        arrow.translateXProperty().bind(
            widthProperty().subtract(arrow.widthProperty().multiply(2)));
        //Now make sure the header is centered
        Pane connectivityTitle = (Pane) lookup(".header");
        if (connectivityTitle != null) {//make sure we got it
          connectivityTitle.translateXProperty().bind(arrow.widthProperty().negate());
          // Set only when both the arrow and the header bindings are made. If ".header" is
          // missing, nothing is retried, and a later call binds the arrow again.
          bArrowOnRight = true;
        }
      }
      else {// fail so wait and try again
        Platform.runLater(new SetArrowAtRightTask(this));
      }
    }
  }

  // Set the values in the title header
  public void setTitleInfo(String statusStr, String statusColor, String titleText,
      String titleColor) {
    if (headStausLabel != null) {
      headStausLabel.setText(statusStr);
      if (statusColor != null && !statusColor.isEmpty()) {
        // if the color passed in then set the color to that color string
        // in the  form of "#" + RR + GG + BB  
        headStausLabel.setStyle("-fx-text-fill: " + statusColor + ";");
      }
    }
    // Runs even without a status label. An unknown status leaves the previous image in place.
    setStatusImage(statusStr);

    if (headRightLabel != null) {
      headRightLabel.setText(titleText);
      if (titleColor != null && !titleColor.isEmpty()) {
        // if the color passed in then set the color to that color string
        // in the  form of "#" + RR + GG + BB  
        headRightLabel.setStyle("-fx-text-fill: " + titleColor + ";");
      }
    }
  }

  // Set the status image in the title header
  public void setStatusImage(String statusStr) {
    //We need to determine what image to use or if no image
    String imgeName = StringUtils.trimEnds(statusStr, " -;:,", true);
    imgeName = imgeName.toLowerCase();

    Image newImage = null;
    if (statusImageMap.containsKey(imgeName)) {
      Object value = statusImageMap.get(imgeName);
      if (value instanceof Image) {
        newImage = (Image) value;
      }
      else if (value instanceof String) {
        String imageFile = (String) value;
        // A width of 0 with preserved ratio scales to the height alone: 16 - 4 gives 12, matching
        // the 12x12 images.
        newImage = loadHeadImage(imageFile, 0.0, HEAD_HEIGHT - 4);
        if (newImage != null) {//cache it in the map so it only needs to be loaded once
          statusImageMap.put(statusStr, newImage);
        }
      }
    }

    // if we could get no image then ask the immlTableConverter for the pic name & set
    // the view if we find one
    if (newImage == null) {
      // Statuses not in the map fall back to the converter's probe status image name.
      String imageFile = ImmlToHtmlTableConverter.getProbeStatusImageName(imgeName);
      if (imageFile != null && !imageFile.isEmpty()) {
        newImage = loadHeadImage(imageFile, 0.0, HEAD_HEIGHT - 4);
        if (newImage != null) {//cache it in the map so it only needs to be loaded once
          statusImageMap.put(statusStr, newImage);
        }
      }
    }

    //update the image display or create a new object with it.
    if (newImage != null) {
      if (imageView == null) {
        imageView = new ImageView(newImage);
      }
      else {
        imageView.setImage(newImage);
      }
    }
  }

  // This is used to get an image given the filename
  private Image loadHeadImage(String imageFile, double requestedWidth, double requestedHeight) {
    // Looks in four places in order: relative to this class, the system class loader, then both
    // again with a leading File.separator.
    InputStream in = ImmlTitledPane.class.getResourceAsStream(imageFile);
    /*
     * If not found try the system resource, this will have a use if a new class loader is to be used
     * in multipul applications...
     */
    if (in == null)
      in = ClassLoader.getSystemResourceAsStream(imageFile);

    if (in == null && !imageFile.startsWith(File.separator)) {
      String modifiedName = File.separator + imageFile;
      // try it against this jfx package class path
      in = ImmlTitledPane.class.getResourceAsStream(modifiedName);
      //Not found try it against the system default class path
      if (in == null)
        in = ClassLoader.getSystemResourceAsStream(modifiedName);
    }

    // Returning null leaves the caller's image unchanged.
    if (in == null)
      return null;

    // only proportional scaling and smooth scaling.  Note these are for the width and height only
    // If a 0 is supplied for either width or height the image for that dimension will scaled proportionally to the other dimension.
    return new Image(in, requestedWidth, requestedHeight, true, true);
  }

  //**************************************************************************
  // Private runnables classes...
  //**************************************************************************
  private static class SetArrowAtRightTask implements Runnable {
    private final ImmlTitledPane titlId;

    public SetArrowAtRightTask(ImmlTitledPane titledPane) {
      super();
      titlId = titledPane;
    }

    @Override
    public void run() {
      titlId.setArrowAtRight();//call the method in it's context
    }
  }

}
