package nl.sellavik.receivePorts;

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
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
	// Type the stored JSON is read into; a TypeReference on the method's type variable would only
	// ever yield the bound StorableObjectModel, dropping every field of the concrete model.
	private Class<? extends StorableObjectModel> modelClass = StorableObjectModel.class;


	public JsonStorableObjectController() {
	}

	@SuppressWarnings("all")
	public <T extends StorableObjectModel> T collectStorableObject(String projectId, String objectId) throws IOException
	{
		T model = null;
		if (!StringUtils.IsNullBlankOrEmtpy(objectId)){
			Path objectFilePath = findObjectDirectory(projectId, objectId).resolve(fileName);
			LOG.info("Reading " +objectFilePath.toFile().getCanonicalPath() );
			byte[] encoded = Files.readAllBytes(objectFilePath);
			model = (T) ObjectMapper.getMapper().readValue(encoded, modelClass);
		} else {
			throw new IllegalArgumentException("Value of objectId cannot be null or empty") ;
		}
		return model;
	}
	

	/**
	 * Returns a list of all storable objects of the project, including those in sub folders,
	 * skipping the trash directory
	 *
	 * @return List of all available object models
	 */
	@SuppressWarnings("all")
	public <T extends StorableObjectModel> List<T> collectStorableObjects(String projectId)
	{
		Path workingDirectory = getWorkingDirectory(projectId, "") ;
		Path trashDirectory = workingDirectory.resolve("trash");
		List<T> modelList = new ArrayList<>();

		//Check if the object directory exists, if not there are no objects
		if (Files.isDirectory(workingDirectory))
		{
			LOG.info("Reading all from " + workingDirectory.toString());
			try (Stream<Path> files = Files.walk(workingDirectory))
			{
				List<Path> objectFiles = files.filter(file -> !file.startsWith(trashDirectory))
						.filter(file -> file.endsWith(fileName))
						.collect(Collectors.toList());
				for (Path objectFile : objectFiles)
				{
					try
					{
						byte[] encoded = Files.readAllBytes(objectFile);
						T model = (T) ObjectMapper.getMapper().readValue(encoded, modelClass);
						modelList.add(model);
					}
					catch (IOException readError)
					{
						LOG.error(readError);
					}
				}
			}
			catch (IOException walkError)
			{
				LOG.error(walkError);
			}
		}
		return modelList;
	}

	public void moveJsonStorableObjectToTrash(String projectId, String objectId) throws IOException {
		if (!StringUtils.IsNullBlankOrEmtpy(objectId)){
			Path from = findObjectDirectory(projectId, objectId);
			Path to = getWorkingDirectory(projectId, "trash").resolve(objectId);
			Files.createDirectories(to.getParent());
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
				workingDirectory = findObjectDirectory(projectId, model.getId());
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
		T model = (T) ObjectMapper.getMapper().readValue(rawRequest, modelClass);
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


	/**
	 * Returns the directory holding the object with the given id: the one directly under the
	 * object directory, or else the first one named after the id in a sub folder (outside trash).
	 * When neither holds the object file, the direct location is returned.
	 */
	public Path findObjectDirectory(String projectId, String id) throws IOException
	{
		Path direct = getWorkingDirectory(projectId, id);
		if (Files.exists(direct.resolve(fileName)) || !Files.isDirectory(getWorkingDirectory(projectId, ""))) {
			return direct;
		}
		Path trashDirectory = getWorkingDirectory(projectId, "trash");
		try (Stream<Path> files = Files.walk(getWorkingDirectory(projectId, ""))) {
			return files.filter(file -> !file.startsWith(trashDirectory))
					.filter(file -> file.endsWith(fileName))
					.map(Path::getParent)
					.filter(directory -> directory.getFileName().toString().equals(id))
					.findFirst()
					.orElse(direct);
		}
	}

	public void setModelClass(Class<? extends StorableObjectModel> modelClass) {
		this.modelClass = modelClass;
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
