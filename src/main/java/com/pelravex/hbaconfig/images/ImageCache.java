package com.pelravex.hbaconfig.images;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The cache of image icons (e.g. .gif, .png, etc.) that are in use by the
 * configuration application classes. Providing a single location for obtaining user
 * interface icons via the application classes supports and enforces a
 * standardized look-and-feel for the entire application.
 * 
 * <p>
 * As icons are added to the cache they should be put in alphabetical order
 * based on the method name.
 * </p>
 * 
 * <p>
 * Every method that vends an image icon starts with the word 'get'.
 * </p>
 */
public class ImageCache {
	/** The map of image icons that have already been retrieved. */
	private static final Map<String, ImageIcon> IMAGE_CACHE = Collections.synchronizedMap(new HashMap<String, ImageIcon>());

	/** The relative file path for the Add Blue Disk image file. */
	private static final String ADD_BLUE_DISK_IMG = "cfg-AddBlueDiskImage.png";

	/** The relative file path for the Arrows Blue Disks image file. */
	private static final String ARROWS_BLUE_DISKS_IMG = "cfg-ArrowsBlueDisksImage.png";

	/** The relative file path for the Blurred ATTO 0 image file. */
	private static final String ATTO_BLUR_BANNER_0_IMG = "cfg-AttoBlurBanner0.png";

	/** The relative file path for the Blurred ATTO 1 image file. */
	private static final String ATTO_BLUR_BANNER_1_IMG = "cfg-AttoBlurBanner1.png";

	/** The relative file path for the Blurred ATTO 2 image file. */
	private static final String ATTO_BLUR_BANNER_2_IMG = "cfg-AttoBlurBanner2.png";

	/** The relative file path for the Blurred ATTO 3 image file. */
	private static final String ATTO_BLUR_BANNER_3_IMG = "cfg-AttoBlurBanner3.png";

	/** The relative file path for the Blurred ATTO 4 image file. */
	private static final String ATTO_BLUR_BANNER_4_IMG = "cfg-AttoBlurBanner4.png";

	/** The relative file path for the Blurred ATTO 5 image file. */
	private static final String ATTO_BLUR_BANNER_5_IMG = "cfg-AttoBlurBanner5.png";

	/** The relative file path for the Blurred ATTO 6 image file. */
	private static final String ATTO_BLUR_BANNER_6_IMG = "cfg-AttoBlurBanner6.png";

	/** The relative file path for the Blurred ATTO 7 image file. */
	private static final String ATTO_BLUR_BANNER_7_IMG = "cfg-AttoBlurBanner7.png";

	/** The relative file path for the ATTO HBA icon image file. */
	private static final String ATTO_HBA_ICON = "cfg-AttoHBAIcon.png";

	/** The relative file path for the ATTO 16x16 icon image file. */
	private static final String ATTO_ICON_16 = "cfg-AttoIcon16.png";

	/** The relative file path for the ATTO 32x32 icon image file. */
	private static final String ATTO_ICON_32 = "cfg-AttoIcon32.png";

	/** The relative file path for the ATTO 48x48 icon image file. */
	private static final String ATTO_ICON_48 = "cfg-AttoIcon48.png";

	/** The relative file path for the ATTO 64x64 icon image file. */
	private static final String ATTO_ICON_64 = "cfg-AttoIcon64.png";

	/** The relative file path for the ATTO 128x128 icon image file. */
	private static final String ATTO_ICON_128 = "cfg-AttoIcon128.png";

	/** The relative file path for the ATTO 256x256 icon image file. */
	private static final String ATTO_ICON_256 = "cfg-AttoIcon256.png";

	/** The relative file path for the ATTO 512x512 icon image file. */
	private static final String ATTO_ICON_512 = "cfg-AttoIcon512.png";

	/** The relative file path for the ATTO Logo Banner image file. */
	private static final String ATTO_LOGO_BANNER = "cfg-AttoLogoBanner.png";

	/** The relative file path for the ATTO Logo Inset Banner image file. */
	private static final String ATTO_LOGO_INSET_BANNER = "cfg-AttoLogoInsetBanner.png";

	/** The relative file path for the ATTO Thunderbolt Icon image file. */
	private static final String ATTO_THUNDERBOLT_ICON = "cfg-AttoThunderboltLogo.png";

	/** The relative file path for the ATTO Virtual Bus Icon image file. */
	private static final String ATTO_VIRTUAL_BUS_ICON = "cfg-AttoVirtualBusIcon.png";

	/** The relative file path for the Blue Back Arrow icon image file. */
	private static final String BLUE_BACK_ARROW_ICON = "cfg-BlueBackArrowIcon.png";

	/** The relative file path for the Blue Disks Arrows image file. */
	private static final String BLUE_DISKS_ARROWS_IMG = "cfg-BlueDisksArrowsImage.png";

	/** The relative file path for the Blue Forward Arrow icon image file. */
	private static final String BLUE_FORWARD_ARROW_ICON = "cfg-BlueForwardArrowIcon.png";

	/** The relative file path for the Channel icon image file. */
	private static final String CHANNEL_ICON = "cfg-ChannelIcon.png";

	/** The relative file path for the Clock icon image file. */
	private static final String CLOCK_ICON = "cfg-ClockIcon.png";

	/** The relative file path for the Disks icon image file. */
	private static final String DISKS_ICON = "cfg-DisksIcon.png";

	/** The relative file path for the Flash Green Light icon image file. */
	private static final String FLASH_GREEN_LIGHT_ICON = "cfg-FlashGreenLightIcon.png";

	/** The relative file path for the floppy disk icon image file. */
	private static final String FLOPPY_DISK_ICON = "cfg-FloppyDiskIcon.png";

	/** The relative file path for the Generic ATTO HBA icon image file. */
	private static final String GENERIC_ATTO_HBA_ICON = "cfg-GenericAttoHBAIcon.png";

	/** The relative file path for the Graph icon image file. */
	private static final String GRAPH_ICON = "cfg-GraphIcon.png";

	/** The relative file path for the Green Plus icon image file. */
	private static final String GREEN_PLUS_ICON = "cfg-GreenPlusIcon.png";

	/** The relative file path for the Green Plus Magnifying Glass icon image file. */
	private static final String GREEN_PLUS_MAG_ICON = "cfg-GreenPlusMagGlassIcon.png";

	/** The relative file path for the Green Light icon image file. */
	private static final String GREEN_LIGHT_ICON = "cfg-GreenLightIcon.png";

	/** The relative file path for the Green Up Arrow icon image file. */
	private static final String GREEN_UP_ARROW_ICON = "cfg-GreenUpArrowIcon.png";

	/** The relative file path for the Insert Blue Disk image file. */
	private static final String INSERT_BLUE_DISK_IMG = "cfg-InsertBlueDiskImage.png";

	/** The relative file path for the Local Host icon image file. */
	private static final String LOCAL_HOST_ICON = "cfg-LocalHostIcon.png";

	/** The relative file path for the No Light icon image file. */
	private static final String NO_LIGHT_ICON = "cfg-NoLightIcon.png";

	/** The relative file path for the Pause icon image file. */
	private static final String PAUSE_ICON = "cfg-PauseIcon.png";

	/** The relative file path for the Plain HBA icon image file. */
	private static final String PLAIN_HBA_ICON = "cfg-PlainHBAIcon.png";

	/** The relative file path for the Plain Magnifying Glass image file. */
	private static final String PLAIN_MAG_GLASS_ICON = "cfg-PlainMagGlassIcon.png";

	/** The relative file path for the Powered By ATTO image file. */
	private static final String POWERED_BY_ATTO_IMG = "cfg-PoweredByAttoImage.png";

	/** The relative file path for the Progress Spinner icon image file. */
	private static final String PROGRESS_SPINNER_ICON = "cfg-ProgressSpinnerIcon.png";

	/** The relative file path for the RAID Group icon image file. */
	private static final String RAID_GROUP_ICON = "cfg-RaidGroupIcon.png";

	/** The relative file path for the Red Cancel icon image file. */
	private static final String RED_CANCEL_ICON = "cfg-RedCancelIcon.png";

	/** The relative file path for the Red Down Arrow icon image file. */
	private static final String RED_DOWN_ARROW_ICON = "cfg-RedDownArrowIcon.png";

	/** The relative file path for the Red Exclamation Point icon image file. */
	private static final String RED_EXCLAMATION_ICON = "cfg-RedExclamationPointIcon.png";

	/** The relative file path for the Red Light icon image file. */
	private static final String RED_LIGHT_ICON = "cfg-RedLightIcon.png";

	/** The relative file path for the RED Plus icon image file. */
	private static final String RED_PLUS_ICON = "cfg-RedPlusIcon.png";

	/** The relative file path for the RED Plus Magnifying Glass Icon image file. */
	private static final String RED_PLUS_MAG_GLASS_ICON = "cfg-RedPlusMagGlassIcon.png";

	/** The relative file path for the Red X icon image file. */
	private static final String RED_X_ICON = "cfg-RedXIcon.png";

	/** The relative file path for the Refresh icon image file. */
	private static final String REFRESH_ICON = "cfg-RefreshIcon.png";

	/** The relative file path for the Remote Host icon image file. */
	private static final String REMOTE_HOST_ICON = "cfg-RemoteHostIcon.png";

	/** The relative file path for the Reset icon image file. */
	private static final String RESET_ICON = "cfg-ResetIcon.png";

	/** The relative file path for the SCSI Device icon image file. */
	private static final String SCSI_DEVICE_ICON = "cfg-ScsiDeviceIcon.png";

	/** The relative file path for the SCSI Processor icon image file. */
	private static final String SCSI_PROCESSOR_ICON = "cfg-ScsiProcessorIcon.png";

	/** The relative file path for the Splash Screen image file. */
	private static final String SPLASH_SCREEN_IMG = "cfg-SplashScreenImage.png";

	/** The relative file path for the Start icon image file. */
	private static final String START_ICON = "cfg-StartIcon.png";

	/** The relative file path for the Wand Blue Disks image file. */
	private static final String WAND_BLUE_DISKS_IMG = "cfg-WandBlueDisksImage.png";

	/** The relative file path for the Wand Clock image file. */
	private static final String WAND_CLOCK_IMG = "cfg-WandClockImage.png";

	/** The relative file path for the Wand Green Plus icon image file. */
	private static final String WAND_GREEN_PLUS_ICON = "cfg-WandGreenPlusIcon.png";

	/** The relative file path for the Warning icon image file. */
	private static final String WARNING_ICON = "cfg-WarningIcon.png";

	/** The relative file path for the Yellow Light icon image file. */
	private static final String YELLOW_LIGHT_ICON = "cfg-YellowLightIcon.png";

	/**
	 * Size enumeration used for looking up the ATTO icons.
	 */
	// The sizes always should match with the images specified above.
	// In other words ICON_SIZE_16 is based on ATTO_ICON_16 etc.
	public enum IconSize {
		/** Constant for ICON_SIZE_16. */
		ICON_SIZE_16,

		/** Constant for ICON_SIZE_32. */
		ICON_SIZE_32,

		/** Constant for ICON_SIZE_48. */
		ICON_SIZE_48,

		/** Constant for ICON_SIZE_64. */
		ICON_SIZE_64,

		/** Constant for ICON_SIZE_128. */
		ICON_SIZE_128,

		/** Constant for ICON_SIZE_256. */
		ICON_SIZE_256,

		/** Constant for ICON_SIZE_512. */
		ICON_SIZE_512
	};

	/**
	 * Constructor. This should never be called as this class should never be
	 * instantiated.
	 */
	private ImageCache() {
	}

	/**
	 * Retrieves the image from the image cache and, if it does not already
	 * exist in the image cache, loads it as a resource relative to this class.
	 * <p>
	 * The images will be cached after retrieval to allow for faster lookups if
	 * the images are called upon more than one time.
	 * </p>
	 * 
	 * @param imageName
	 *            The name of the image to retrieve.  Cannot be null or the empty string.  This is resolved relative to the package of this class.
	 *            
	 * @return  The icon image that the caller requested or null if the image icon was not found. 
	 * 
	 * @throws IllegalArgumentException if the image name was null or the empty string.
	 */
	private static ImageIcon retrieveImage(String imageName) {
		// The cache is checked before the name is validated, so a name already cached skips
		// validation and the resource lookup. A null or empty name is never stored, because the
		// checks below throw first. Such a name therefore always misses the cache and reaches the
		// check.
		ImageIcon image = IMAGE_CACHE.get(imageName);
		// The get, the load and the put are separate calls. The synchronized map guards each call
		// alone, so two threads can both miss, both load the file, and the later put replaces the
		// earlier icon. Each of those first callers keeps the instance it built.
		if(image == null){
			// An empty name is rejected here, as well as null, because the empty string would
			// resolve to the package directory rather than to an image file.
			if ( imageName == null  || "".equals(imageName) ){ // Checking for Image name
				throw new IllegalArgumentException("The image name cannot be null or the empty string");
			}
			else{
					// A name without a leading slash resolves against this class's package. For
					// example, "cfg-ClockIcon.png" becomes
					// com/pelravex/hbaconfig/images/cfg-ClockIcon.png on the class path. The files
					// must be packaged next to this class.
					URL imageURL = ImageCache.class.getResource(imageName);
				// A missing resource is not cached. Every later request for it repeats the lookup
				// and returns null again.
				if (null != imageURL){ // Image found in path
					// The icon is loaded here, on the calling thread, the first time the name is
					// requested. A file that cannot be decoded still produces an ImageIcon, and
					// that icon is cached like a good one.
					image = new ImageIcon(imageURL); // create icon image
					// Every caller asking for this name gets this one shared instance. Calls such
					// as setImage or setDescription on it are seen by every component using the
					// icon.
					IMAGE_CACHE.put(imageName, image); // cache with a key
				}
			}
		}
		
		// The result is null only when the resource was not found on the class path.
		return(image);
	}

	/**
	 * Returns the Add Blue Disk image for the main application.
	 * 
	 * @return  The Add Blue Disk image. Can be null.
	 */
	public static ImageIcon getAddBlueDiskImage() {
		// All getters share one cache keyed by file name. The first call for each image pays the
		// load cost, and later calls return the cached icon.
		return(retrieveImage(ADD_BLUE_DISK_IMG));
	}

	/**
	 * Returns the Arrows Blue Disks image for the main application.
	 * 
	 * @return  The Arrows Blue Disks image. Can be null.
	 */
	public static ImageIcon getArrowsBlueDisksImage() {
		return(retrieveImage(ARROWS_BLUE_DISKS_IMG));
	}

	/**
	 * Returns the Blurred ATTO 0 image.
	 * 
	 * @return  The Blurred ATTO 0 image. Can be null.
	 */
	public static ImageIcon getAttoBlurBanner0() {
		return(retrieveImage(ATTO_BLUR_BANNER_0_IMG));
	}

	/**
	 * Returns the Blurred ATTO 1 image.
	 * 
	 * @return  The Blurred ATTO 1 image. Can be null.
	 */
	public static ImageIcon getAttoBlurBanner1() {
		return(retrieveImage(ATTO_BLUR_BANNER_1_IMG));
	}

	/**
	 * Returns the Blurred ATTO 2 image.
	 * 
	 * @return  The Blurred ATTO 2 image. Can be null.
	 */
	public static ImageIcon getAttoBlurBanner2() {
		return(retrieveImage(ATTO_BLUR_BANNER_2_IMG));
	}

	/**
	 * Returns the Blurred ATTO 3 image.
	 * 
	 * @return  The Blurred ATTO 3 image. Can be null.
	 */
	public static ImageIcon getAttoBlurBanner3() {
		return(retrieveImage(ATTO_BLUR_BANNER_3_IMG));
	}

	/**
	 * Returns the Blurred ATTO 4 image.
	 * 
	 * @return  The Blurred ATTO 4 image. Can be null.
	 */
	public static ImageIcon getAttoBlurBanner4() {
		return(retrieveImage(ATTO_BLUR_BANNER_4_IMG));
	}

	/**
	 * Returns the Blurred ATTO 5 image.
	 * 
	 * @return  The Blurred ATTO 5 image. Can be null.
	 */
	public static ImageIcon getAttoBlurBanner5() {
		return(retrieveImage(ATTO_BLUR_BANNER_5_IMG));
	}

	/**
	 * Returns the Blurred ATTO 6 image.
	 * 
	 * @return  The Blurred ATTO 6 image. Can be null.
	 */
	public static ImageIcon getAttoBlurBanner6() {
		return(retrieveImage(ATTO_BLUR_BANNER_6_IMG));
	}

	/**
	 * Returns the Blurred ATTO 7 image.
	 * 
	 * @return  The Blurred ATTO 7 image.  Can be null.
	 */
	public static ImageIcon getAttoBlurBanner7() {
		return(retrieveImage(ATTO_BLUR_BANNER_7_IMG));
	}

	/**
	 * Returns the ATTO HBA icon.
	 * 
	 * @return  The ATTO HBA icon.  Can be null.
	 */
	public static ImageIcon getAttoHbaIcon() {
		return(retrieveImage(ATTO_HBA_ICON));
	}

	/**
	 * Returns the specified size ATTO icon.
	 * 
	 * @param size  The icon size requested.
	 * 
	 * @return  An ATTO icon of requested size. Can be null.
	 */
	public static ImageIcon getAttoIcon(IconSize size) {
		// Convert the size enum to the associated file name
		switch (size) {
		// A null size throws NullPointerException when the switch evaluates it, before any case is
		// reached. No default icon is returned in that case.
		case ICON_SIZE_16:
			return(retrieveImage(ATTO_ICON_16));
		case ICON_SIZE_32:
			return(retrieveImage(ATTO_ICON_32));
		case ICON_SIZE_48:
			return(retrieveImage(ATTO_ICON_48));
		case ICON_SIZE_64:
			return(retrieveImage(ATTO_ICON_64));
		case ICON_SIZE_128:
			return(retrieveImage(ATTO_ICON_128));
		case ICON_SIZE_256:
			return(retrieveImage(ATTO_ICON_256));
		case ICON_SIZE_512:
			return(retrieveImage(ATTO_ICON_512));
		// Every current constant has its own case, so this branch is reached only if a constant is
		// added to IconSize without a matching case. Such a size silently gets the 16x16 icon.
		default:
			return(retrieveImage(ATTO_ICON_16));
		}
	}
	
	/**
	 * Gets the ATTO Logo Banner image for the main application.
	 * 
	 * @return The ATTO Logo Banner image.
	 */
	public static ImageIcon getAttoLogoBanner() {
		// Like every other getter, this returns null when the resource is absent from the class
		// path.
		return(retrieveImage(ATTO_LOGO_BANNER));
	}
	
	/**
	 * Gets the ATTO Logo Inset Banner image for the main application.
	 * 
	 * @return The ATTO Logo Inset Banner image.
	 */
	public static ImageIcon getAttoLogoInsetBanner() {
		// This returns null when the resource is absent, as the other getters do.
		return(retrieveImage(ATTO_LOGO_INSET_BANNER));
	}
	
	/////////////////////////////////
	// ATTO user interface icons
	/**
	 * Returns the ATTO Thunderbolt icon image for the main application.
	 * 
	 * @return  The ATTO Thunderbolt icon image. Can be null.
	 */
	public static ImageIcon getAttoThunderboltIcon() {
		return(retrieveImage(ATTO_THUNDERBOLT_ICON));
	}
	/**
	 * Returns the ATTO Virtual Bus icon image for the main application.
	 * 
	 * @return  The ATTO Virtual Bus icon image. Can be null.
	 */
	public static ImageIcon getAttoVirtualBusIcon() {
		return(retrieveImage(ATTO_VIRTUAL_BUS_ICON));
	}
	
	/**
	 * Returns the blue back arrow icon image for the main application.
	 * 
	 * @return  The blue back arrow icon image.  Can be null.
	 */
	public static ImageIcon getBlueBackArrowIcon() {
		return(retrieveImage(BLUE_BACK_ARROW_ICON));
	}
	
	/**
	 * Returns the blue disk arrows image for the main application.
	 * 
	 * @return  The blue disk arrows image.  Can be null.
	 */
	public static ImageIcon getBlueDisksArrowsImage() {
		return(retrieveImage(BLUE_DISKS_ARROWS_IMG));
	}

	/**
	 * Returns the blue forward arrow icon image for the main application.
	 * 
	 * @return  The blue forward arrow icon image.  Can be null.
	 */
	public static ImageIcon getBlueForwardArrowIcon() {
		return(retrieveImage(BLUE_FORWARD_ARROW_ICON));
	}
	
	/**
	 * Retrieves the channel icon image file for use in the main application.
	 * 
	 * @return  The channel icon image file.  Can be null.
	 */
	public static ImageIcon getChannelIcon() {
		return(retrieveImage(CHANNEL_ICON));
	}
	
	/**
	 * Retrieves the clock icon image file for use in the main application.
	 * 
	 * @return  The clock icon image file.  Can be null.
	 */
	public static ImageIcon getClockIcon() {
		return(retrieveImage(CLOCK_ICON));
	}
	
	/**
	 * Retrieves the disks icon image file for use in the main application.
	 * 
	 * @return  The disks icon image file.  Can be null.
	 */
	public static ImageIcon getDisksIcon() {
		return(retrieveImage(DISKS_ICON));
	}
	
	/**
	 * Returns the flash green light icon image file for use in the main application.
	 * 
	 * @return  The flash green light icon image file.  Can be null.
	 */
	public static ImageIcon getFlashGreenLightIcon() {
		return(retrieveImage(FLASH_GREEN_LIGHT_ICON));
	}
	
	/**
	 * Returns the floppy disk icon image file for use in the main application.
	 * 
	 * @return  The floppy disk icon image file.  Can be null.
	 */
	public static ImageIcon getFloppyDiskIcon() {
		return(retrieveImage(FLOPPY_DISK_ICON));
	}
	
	/**
	 * Returns the generic ATTO HBA icon image file for use in the main application.
	 * 
	 * @return  The generic ATTO HBA icon image file.  Can be null.
	 */
	public static ImageIcon getGenericAttoHbaIcon() {
		return(retrieveImage(GENERIC_ATTO_HBA_ICON));
	}
	
	/**
	 * Returns the graph icon image file for use in the main application.
	 * 
	 * @return  The graph icon image file.  Can be null.
	 */
	public static ImageIcon getGraphIcon() {
		return(retrieveImage(GRAPH_ICON));
	}
	
	/**
	 * Returns the green light icon image file for use in the main application.
	 * 
	 * @return  The green light icon image file.  Can be null.
	 */
	public static ImageIcon getGreenLightIcon() {
		return(retrieveImage(GREEN_LIGHT_ICON));
	}
	/**
	 * Returns the green plus icon image file for use in the main application.
	 * 
	 * @return  The green plus icon image file.  Can be null.
	 */
	public static ImageIcon getGreenPlusIcon() {
		return(retrieveImage(GREEN_PLUS_ICON));
	}
	/**
	 * Returns the green plus magnifying glass icon image file for use in the main application.
	 * 
	 * @return  The green plus magnifying glass icon image file.  Can be null.
	 */
	public static ImageIcon getGreenPlusMagnifyingGlassIcon() {
		return(retrieveImage(GREEN_PLUS_MAG_ICON));
	}
	/**
	 * Returns the green up arrow icon image file for use in the main application.
	 * 
	 * @return  The green up arrow icon image file.  Can be null.
	 */
	public static ImageIcon getGreenUpArrowIcon() {
		return(retrieveImage(GREEN_UP_ARROW_ICON));
	}
	/**
	 * Returns the insert blue disk image file for use in the main application.
	 * 
	 * @return  The insert blue disk image file.  Can be null.
	 */
	public static ImageIcon getInsertBlueDiskImage() {
		return(retrieveImage(INSERT_BLUE_DISK_IMG));
	}
	
	/**
	 * Returns the local host icon image for the main application.
	 * 
	 * @return  The local host icon image file.  Can be null.
	 */
	public static ImageIcon getLocalHostIcon() {
		return(retrieveImage(LOCAL_HOST_ICON));
	}
	
	/**
	 * Returns the no light icon image file for use in the main application.
	 * 
	 * @return  The no light icon image file.  Can be null.
	 */
	public static ImageIcon getNoLightIcon() {
		return(retrieveImage(NO_LIGHT_ICON));
	}
	
	/**
	 * Returns the pause icon image file for use in the main application.
	 * 
	 * @return  The pause icon image file.  Can be null.
	 */
	public static ImageIcon getPauseIcon() {
		return(retrieveImage(PAUSE_ICON));
	}
	
	/**
	 * Returns the plain HBA icon image file for use in the main application.
	 * 
	 * @return  The plain HBA icon image file.  Can be null.
	 */
	public static ImageIcon getPlainHbaIcon() {
		return(retrieveImage(PLAIN_HBA_ICON));
	}
	
	/**
	 * Returns the plain magnifying glass icon image file for use in the main application.
	 * 
	 * @return  The plain magnifying glass icon image file.  Can be null.
	 */
	public static ImageIcon getPlainMagnifyingGlassIcon() {
		return(retrieveImage(PLAIN_MAG_GLASS_ICON));
	}
	
	/**
	 * Gets the Powered By Atto image for the main application.
	 * 
	 * @return The Powered By Atto image.
	 */
	public static ImageIcon getPoweredByAttoImage() {
		// This returns null when the resource is absent, as the other getters do.
		return(retrieveImage(POWERED_BY_ATTO_IMG));
	}
		
	/**
	 * Returns the progress spinner icon image for use in the main application.
	 * 
	 * @return  The progress spinner icon image.  Can be null.
	 */
	public static ImageIcon getProgressSpinnerIcon() {
		return(retrieveImage(PROGRESS_SPINNER_ICON));
	}
	
	/**
	 * Returns the RAID group icon image file for use in the main application.
	 * 
	 * @return  The RAID group icon image.  Can be null.
	 */
	public static ImageIcon getRaidGroupIcon() {
		return(retrieveImage(RAID_GROUP_ICON));
	}
	
	/**
	 * Returns the red cancel icon image file for use in the main application.
	 * 
	 * @return  The red cancel icon image file for use in the main application.  Can be null.
	 */
	public static ImageIcon getRedCancelIcon() {
		return(retrieveImage(RED_CANCEL_ICON));
	}
	
	/**
	 * Returns the red down arrow icon image file for use in the main application.
	 * 
	 * @return  The red down arrow icon image file for use in the main application.  Can be null.
	 */
	public static ImageIcon getRedDownArrowIcon() {
		return(retrieveImage(RED_DOWN_ARROW_ICON));
	}
	
	/**
	 * Returns the red exclamation point icon image for use in the main application.
	 * 
	 * @return  The red exclamation point icon image for use in the main application.  Can be null.
	 */
	public static ImageIcon getRedExclamationPointIcon() {
		return(retrieveImage(RED_EXCLAMATION_ICON));
	}
	
	/**
	 * Returns the red light icon image for use in the main application.
	 * 
	 * @return  The red light icon image for use in the main application.  Can be null.
	 */
	public static ImageIcon getRedLightIcon() {
		return(retrieveImage(RED_LIGHT_ICON));
	}
	/**
	 * Returns the red plus icon image for use in the main application.
	 * 
	 * @return  The red plus icon image for use in the main application.  Can be null.
	 */
	public static ImageIcon getRedPlusIcon() {
		return(retrieveImage(RED_PLUS_ICON));
	}
	/**
	 * Returns the red plus magnifying glass icon image for use in the main application.
	 * 
	 * @return  The red plus magnifying glass icon image for use in the main application.  Can be null.
	 */
	public static ImageIcon getRedPlusMagnifyingGlassIcon() {
		return(retrieveImage(RED_PLUS_MAG_GLASS_ICON));
	}
	/**
	 * Returns the red X icon image for use in the main application.
	 * 
	 * @return  The red X icon image for use in the main application.  Can be null.
	 */
	public static ImageIcon getRedXIcon() {
		return(retrieveImage(RED_X_ICON));
	}
	/**
	 * Retrieves the Refresh icon image file for use in the main application.
	 * 
	 * @return  The Refresh icon image file for use in the main application.  Can be null.
	 */
	public static ImageIcon getRefreshIcon() {
		return(retrieveImage(REFRESH_ICON));
	}
	
	/**
	 * Retrieves the Remote host icon image file for use in the main application.
	 * 
	 * @return  The Remote host icon image file for use in the main application.  Can be null.
	 */
	public static ImageIcon getRemoteHostIcon() {
		return(retrieveImage(REMOTE_HOST_ICON));
	}
	
	/**
	 * Retrieves the Reset icon image file for use in the main application.
	 * 
	 * @return  The Reset icon image file for use in the main application.  Can be null.
	 */
	public static ImageIcon getResetIcon() {
		return(retrieveImage(RESET_ICON));
	}
	
	/**
	 * Retrieves the Scsi device icon image file for use in the main application.
	 * 
	 * @return  The Scsi device icon image file for use in the main application.  Can be null.
	 */
	public static ImageIcon getScsiDeviceIcon() {
		return(retrieveImage(SCSI_DEVICE_ICON));
	}
	
	/**
	 * Retrieves the Scsi processor icon image file for use in the main application.
	 * 
	 * @return  The Scsi processor icon image file for use in the main application.  Can be null.
	 */
	public static ImageIcon getScsiProcessorIcon() {
		return(retrieveImage(SCSI_PROCESSOR_ICON));
	}
	
	/**
	 * Gets the splash screen image for the main application. It can be null.
	 * 
	 * @return The splash screen image for the application.
	 */
	public static ImageIcon getSplashScreenImage() {
		// The splash image goes through the same shared cache. If the file is missing, this
		// returns null and the failed lookup is repeated on every call.
		return(retrieveImage(SPLASH_SCREEN_IMG));
	}
	
	/**
	 * Retrieves the start icon image file to the main application.
	 * 
	 * @return The start icon image file.  Can be null.
	 */
	public static ImageIcon getStartIcon() {
		return(retrieveImage(START_ICON));
	}
	
	/**
	 * Retrieves the wand blue disks image file to the main application.
	 * 
	 * @return The wand blue disks image file. Can be null.
	 */
	public static ImageIcon getWandBlueDisksImage() {
		return(retrieveImage(WAND_BLUE_DISKS_IMG));
	}
	
	/**
	 * Gets the Wand Clock image for the main application.
	 * 
	 * @return The Wand Clock image.
	 */
	public static ImageIcon getWandClockImage() {
		// This returns null when the resource is absent, as the other getters do.
		return(retrieveImage(WAND_CLOCK_IMG));
	}
	
	/**
	 * Retrieves the green plus icon image on a wand file to the main application.
	 * 
	 * @return The green plus icon image on a wand icon image file. Can be null.
	 */
	public static ImageIcon getWandGreenPlusIcon() {
		return(retrieveImage(WAND_GREEN_PLUS_ICON));
	}
	
	/**
	 * Retrieves the warning icon image file to the main application.
	 * 
	 * @return The warning icon image. Can be null.
	 */
	public static ImageIcon getWarningIcon() {
		return(retrieveImage(WARNING_ICON));
	}
	
	/**
	 * Retrieves the yellow light icon image file to the main application.
	 * 
	 * @return The yellow light icon image file. Can be null.
	 */
	public static ImageIcon getYellowLightIcon() {
		return(retrieveImage(YELLOW_LIGHT_ICON));
	}
}
