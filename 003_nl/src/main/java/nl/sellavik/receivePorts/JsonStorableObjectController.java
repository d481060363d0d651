package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.type.TypeReference;

import io.vertx.core.json.Json;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import josf.model.StorableObjectModel;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import lombok.Generated;

import org.hashids.Hashids;

import webApp.Starter;

public class JsonStorableObjectController
{
	protected String fileName = null ;
	protected String objectDirectory = null ;
	private Hashids hashids = new Hashids(fileName,3, "acefghkopqrstxy123456789");
	private Logger LOG = Logger.getLogger(JsonStorableObjectController.class.getName()) ;


	public JsonStorableObjectController() {
	}

	@SuppressWarnings("all")
	public <T extends StorableObjectModel> T collectStorableObject(String projectId, String objectId) throws IOException
	{
		T model = null;
		if (!StringUtils.IsNullBlankOrEmtpy(objectId)){
			Path objectFilePath = getWorkingDirectory(projectId, objectId).resolve(fileName);
			LOG.info("Reading " +objectFilePath.toFile().getCanonicalPath() );
			byte[] encoded = Files.readAllBytes(objectFilePath);
			model = ObjectMapper.getMapper().readValue(encoded, new TypeReference<T>() {
			});
		} else {
			throw new IllegalArgumentException("Value of objectId cannot be null or empty") ;
		}
		return model;
	}
	

	/**
	 * Returns a list of all storable objects of the project, skipping the trash directory
	 *
	 * @return List of all available object models
	 */
	@SuppressWarnings("all")
	public <T extends StorableObjectModel> List<T> collectStorableObjects(String projectId)
	{
		Path workingDirectory = getWorkingDirectory(projectId, "") ;
		File[] directories = workingDirectory.toFile().listFiles(File::isDirectory);
		List<T> modelList = new ArrayList<>();

		//Check if the object directory exists, if not there are no objects
		if (directories != null)
		{
			LOG.info("Reading all from " + workingDirectory.toString());
			for (File directory : directories)
			{
				if (!directory.getName().equals("trash"))
				{
					try
					{
						byte[] encoded = Files.readAllBytes(directory.toPath().resolve(fileName));
						T model = ObjectMapper.getMapper().readValue(encoded, new TypeReference<T>()
						{
						});
						modelList.add(model);
					}
					catch (IOException readError)
					{
						LOG.error(readError);
					}
				}
			}
		}
		return modelList;
	}

	public void moveJsonStorableObjectToTrash(String projectId, String objectId) throws IOException {
		if (!StringUtils.IsNullBlankOrEmtpy(objectId)){
			Path from = getWorkingDirectory(projectId, objectId);
			Path to = from.resolve("../trash").resolve(objectId);
			Files.createDirectories(from.resolve("../trash"));
			if (Files.exists(to)){
				throw new IOException("Page object file already present in trash folder") ;
			}
			Files.move(from, to);
		} else {
			throw new IllegalArgumentException("Value of objectId cannot be null or empty") ;
		}
	}

	public <T extends StorableObjectModel> T createOrUpdate(String projectId, T model, boolean create) throws IOException {
		if (model.getTitle() != null && !model.getTitle().isEmpty())
		{
			Path workingDirectory ;
			if (create) {
				model.setId(this.hashids.encode(System.currentTimeMillis()));
				workingDirectory = getWorkingDirectory(projectId, model.getId());
				Files.createDirectories(workingDirectory);
			} else {
				workingDirectory = getWorkingDirectory(projectId, model.getId());
			}

			Path modelFile = workingDirectory.resolve(fileName);
			BufferedWriter writer = Files.newBufferedWriter(modelFile, StandardCharsets.UTF_8);
			writer.write(Json.encodePrettily(model));
			writer.close();

		}
		else
		{
			throw new IllegalArgumentException("Title field cannot be empty");
		}
		return model ;
	}

	public <T extends StorableObjectModel> T createOrUpdate(String projectId, String rawRequest, boolean create) throws IOException {
		T model = (T) ObjectMapper.getMapper().readValue(rawRequest, new TypeReference<T>() {});
		return createOrUpdate(projectId, model, create) ;
	}

	/**
	 * Returns the working directory of an object model within the project
	 *
	 * @param id the id of the object model
	 * @return working directory Path for the object model
	 */
	public Path getWorkingDirectory(String projectId, String id)
	{
		String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation() ;
		if (!objectDirectory.endsWith(File.separator)) {
			objectDirectory = objectDirectory + File.separator;
		}

		Path baseDirectory = Paths.get(projectLocation, objectDirectory);
		Path workingDirectory = Paths.get(projectLocation, objectDirectory.concat(id));
		if (!workingDirectory.normalize().startsWith(baseDirectory.normalize())) {
			throw new IllegalArgumentException("Invalid object id");
		}
		return workingDirectory;
	}


	public void setObjectDirectory(String directory) {
		this.objectDirectory = directory;
	}

	@Generated
	public String getFileName() {
		return fileName;
	}

	@Generated
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
