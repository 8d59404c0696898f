/*
 * Holds one part of a multipart/form-data body, either as decoded text in content or as binary
 * bytes kept in memory (data, offset, size) or in a file named by fileOnDisk. The raw-request
 * constructor slices the part out of the request bytes, and the other two build a binary part from
 * a file or a byte array, each ending with the bytes in memory. toDisk and toMem move binary bytes
 * between memory and a temp file, guarded by the onDisk flag. size() predicts exactly what
 * streamOut writes: the headers, crlf_, the body, then crlf_.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.HeaderExtractor;
import com.peldaria.ds.util.HttpStreamHandler;
import com.peldaria.ds.util.MimeUtils;
import com.peldaria.ds.util.Pair;
import com.peldaria.ds.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

// part of a multipart/form-data request
public class MultipartElement{
	public HeaderElements headers;
	public boolean binary = true;
	public byte[] data;
	public int offset,size;
	public String content,fileOnDisk;
	public boolean onDisk;

	public MultipartElement(String file) throws Exception{
		fileOnDisk = file;
		headers = new HeaderElements();
		onDisk = true;
		String ext = file.substring(file.lastIndexOf(".")+1);
		String mime = MimeUtils.getMime(ext);
		headers.addHeader("Content-Type", mime );
		toMem();
	}

	public MultipartElement(byte[] thedata, String mime) throws Exception{
		data = thedata;
		size = data.length;
		headers = new HeaderElements();
		onDisk = false;
		headers.addHeader("Content-Type",mime);
	}

	/**
	 * The body is taken to start 2 bytes after the header text and to end 2 bytes before the part
	 * does; for example, initSize 100 and a 30-char header give offset initOffset+32 and size 66.
	 */
	public MultipartElement(byte[] rawRequest, int initOffset, int initSize){
		String header = HeaderExtractor.getHeader(rawRequest, initOffset, initSize);
		this.headers = HeaderExtractor.getHeaderElements(header);
		int headerLength = header.length();
		int newOffset = initOffset + headerLength + 2;
		int newSize = initSize - headerLength - 4;

		// A header that leaves no room for a body, such as 98 chars in a 100-byte part, yields an
		// empty binary element.
		if( newSize < 0 ){
			this.binary = true;
			this.data = new byte[0];
			this.offset = 0;
			this.size = 0;
		} else{
			// A part without a Content-Type value is treated as text, decoded with the platform
			// default charset.
			if(this.headers.contentType == null || this.headers.contentType.first == null){
				// a text element
				this.binary = false;
				this.content = new String(rawRequest, newOffset, newSize);
				// Size is recomputed from the UTF-8 bytes that streamOut writes, which can differ
				// from newSize for multi-byte text.
				this.size = this.content.getBytes(StandardCharsets.UTF_8).length;
			} else {
				this.binary = true;
				// The element shares the raw request array rather than copying it, so offset and
				// size mark out the body inside it.
				this.data = rawRequest;
				this.offset = newOffset;
				this.size = newSize;
			}
		}
	}
	/**
	 * Always adds 4 bytes for the two crlf_ writes in streamOut, which for an empty element are
	 * the only bytes after the headers.
	 */
	public int size(){
		if( this.size == 0){
			return this.headers.size() + 4;
		}
		int fullSize = this.headers.size() + 4;
		if(this.binary){
			// A binary element on disk is measured by its file length, not by the size field.
			if(this.onDisk){
				fullSize += new File(this.fileOnDisk).length();
			}else{
				fullSize += this.size;
			}
		} else{
			fullSize += this.size;
		}
		return fullSize;
	}

	public byte[] getBinaryContent(){
		// Returns the backing array itself only when the element spans all of it, otherwise a copy
		// of the slice.
		if(this.offset == 0 && this.size == this.data.length){
			return this.data;
		} else {
			byte[] newData = new byte[this.size];
			System.arraycopy(this.data, this.offset, newData, 0, this.size);
			return newData;
		}
	}

	// moves onto the disk
	public synchronized void toDisk() throws Exception{
		// onDisk is set after writing, so a failed write leaves the element in memory.
		if(this.onDisk)
			return;
		// Text elements have no file to write, so for them only the flag changes.
		if(this.binary){
			String ext = null;
			if(this.headers.contentType != null){
				ext = MimeUtils.getExtension(this.headers.contentType.first);
			}
			if( ext == null ){
				ext = ".dat";
			} else {
				ext = "." + ext;
			}
			// createTempFile reserves a unique name in the shared binary folder; the empty file is
			// deleted and then recreated by the stream below.
			File f = File.createTempFile("data", ext, HttpMessage.binaryFilesFolder);
			this.fileOnDisk = f.getPath();
			f.delete();
			try (FileOutputStream fis = new FileOutputStream(f)) {
				// The in-memory bytes are kept after writing, so data still refers to the payload.
				fis.write(this.data, this.offset, this.size);
			}
		}
		this.onDisk = true;
	}
	// releases the content and deletes the file on disk
	public void dispose(){
		// After dispose the element cannot be sized or streamed, since both use headers.
		headers = null;
		this.content = null;
		if(this.binary){
			if(this.onDisk){
				new File(this.fileOnDisk).delete();
				this.fileOnDisk = null;
			} else {
				this.data = null;
				this.offset = 0;
			}
		}
	}
	// writes the headers and the content
	public void streamOut(boolean bandwithLimit, OutputStream out) throws Exception{
		this.headers.streamOut(out);
		out.write( HttpHeaders.crlf_ );
		// An empty element writes a second crlf_ in place of a body, matching the +4 in size().
		if( this.size == 0 ){
			out.write( HttpHeaders.crlf_ );
			return;
		}
		if(this.binary){
			// Binary bytes come from data at offset, so the element must be in memory when
			// streamed.
			HttpStreamHandler.streamWithBandwithLimit(bandwithLimit, out, this.data, this.size, this.offset );
		} else {
			out.write(this.content.getBytes(StandardCharsets.UTF_8));
		}
		out.write( HttpHeaders.crlf_);
	}
	// moves onto the memory
	public synchronized void toMem() throws Exception{
		if(!this.onDisk)
			return;
		// Reads the whole file back and resets the slice to cover the new array, from offset 0 to
		// its length.
		this.onDisk = false;
		if(this.binary){
			FileInputStream fis = new FileInputStream(this.fileOnDisk);
			this.data = StreamUtils.readBynaryStream(fis);
			this.offset = 0;
			this.size = this.data.length;
		}
	}

	// textual form
	public void toText(StringBuilder sb, HashSet<String> requiredFiles) throws Exception{
		for( Pair<String,String> header : this.headers.headers ){
			sb.append(header.first).append(": ").append(header.second).append("\r\n");
		}
		// Binary parts are written as a reference to their disk file, which is also recorded in
		// requiredFiles; text is inlined between blank lines.
		if(this.binary){
			requiredFiles.add(this.fileOnDisk);
			sb.append("File: ").append(this.fileOnDisk).append("\r\n\r\n");
		} else{
			sb.append("\r\n").append(this.content).append("\r\n");
		}
	}
}
