package standin.dvr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in DVR: a setup connection. After login it sends the OSD size and the OSD
 * image (a plain PNG with a drawn frame), and keeps the mouse input it receives.
 */
class SetupSession extends Session {
	static final int OSD_IMAGE = 773;
	static final int INPUT = 774;
	static final int OSD_SIZE = 775;
	static final int INPUT_MOUSE = 2;

	static final int OSD_WIDTH = 704;
	static final int OSD_HEIGHT = 480;

	SetupSession(StandInDvr dvr, Socket socket) throws IOException {
		super(dvr, PROFILE_SETUP, socket);
	}

	@Override
	protected void loggedIn() {
		// screen size, then the dialog rectangle: the whole screen
		send(new Wire.Out(OSD_SIZE).i32(OSD_WIDTH).i32(OSD_HEIGHT).i32(0).i32(0).i32(OSD_WIDTH).i32(OSD_HEIGHT));

		BufferedImage image = new BufferedImage(OSD_WIDTH, OSD_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0x20, 0x30, 0x48));
		graphics.fillRect(0, 0, OSD_WIDTH, OSD_HEIGHT);
		graphics.setColor(Color.WHITE);
		for (int i = 0; i < 4; i++)
			graphics.drawRect(16 + i, 16 + i, OSD_WIDTH - 33 - 2 * i, OSD_HEIGHT - 33 - 2 * i);
		graphics.dispose();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		send(new Wire.Out(OSD_IMAGE).i32(0).i32(0).string("image/png").i32(png.size()).bytes(png.toByteArray()));
	}

	@Override
	protected void handle(Wire.In message) {
		if (message.type == INPUT && message.u8() == INPUT_MOUSE) {
			int state = message.u8();
			int button = message.u8();
			message.u8();
			_dvr.addMouseInput(new StandInDvr.MouseInput(state, button, message.u16(), message.u16()));
		}
	}
}
